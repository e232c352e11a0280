package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem

// A vault a save can go to, with its items.
internal class SaveTarget(val id: String, val name: String, val writable: Boolean, val items: List<VaultItem>)
