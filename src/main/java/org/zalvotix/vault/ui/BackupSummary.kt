package org.zalvotix.vault.ui

import org.zalvotix.admin.ui.Tone

/**
 * What the Backups panel shows about the state of the backups: a tone, a chip,
 * a title and one line.
 */
class BackupSummary(
    val tone: Tone,
    val chip: String,
    val title: String,
    val line: String,
)
