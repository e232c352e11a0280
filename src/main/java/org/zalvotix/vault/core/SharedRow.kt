package org.zalvotix.vault.core

/** A share with its folder and items. */
data class SharedRow(val share: Share, val folder: SharedFolder, val items: Set<String>)
