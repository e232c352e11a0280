package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One button in the quick commands page. [label] and [about] are in
 * plain English.
 *
 * [command] is the shell command this button stands for.
 */
class QuickCmd(
    val icon: ImageVector,
    val label: String,
    val about: String,
    val command: String,
    val kind: QcKind = QcKind.READ,
    val group: String,
    /** A warning for this command. Null means there is none. */
    val warn: String? = null,
)
