package org.zalvotix.vault.core

/**
 * The outcome of importing an export file: the items placed in the vault, and
 * anything that could not be placed (named, so the user sees what was left out
 * rather than losing it silently).
 *
 * [folders] holds the folder each exported item was in; by default every item
 * gets an empty folder name.
 */
class ImportResult(val items: List<VaultItem>, val skipped: List<String>, val folders: List<String> = items.map { "" })
