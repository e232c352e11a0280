package org.zalvotix.vault.ui

/** One share on a server. */
class ShareScreen(val id: String, val shareId: String) : Screen()
