/*
 * A plain holder pairing a change line's text with its more string.
 */
package org.zalvotix.admin.app

class VaultChangeLine(val text: String, val more: String)
