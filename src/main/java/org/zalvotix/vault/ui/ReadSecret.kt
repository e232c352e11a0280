package org.zalvotix.vault.ui

// A secret with the username shown beside it.
internal class ReadSecret(val secret: String, val username: String)
