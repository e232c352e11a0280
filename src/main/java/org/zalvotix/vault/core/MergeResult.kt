package org.zalvotix.vault.core

/** Items to add, plus a count of duplicates skipped. */
class MergeResult(val toAdd: List<VaultItem>, val duplicates: Int)
