package org.zalvotix.vault.ui

/** The counts an import ends with. */
class ImportOutcome(val added: Int, val already: Int, val refiled: Int, val noFolder: Int)
