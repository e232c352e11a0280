/*
 * Holds a server name with three vault flags reported for it.
 */
package org.zalvotix.vault.core

class ListedVault(val server: String, val entryFound: Boolean, val placed: Boolean, val open: Boolean)
