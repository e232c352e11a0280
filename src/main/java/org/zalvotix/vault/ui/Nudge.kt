/*
 * Holds the title, body and button label of one prompt.
 */
package org.zalvotix.vault.ui

class Nudge(val title: String, val body: String, val button: String)
