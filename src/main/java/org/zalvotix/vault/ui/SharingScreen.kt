package org.zalvotix.vault.ui

/** Sharing for one server. */
class SharingScreen(val id: String) : Screen()
