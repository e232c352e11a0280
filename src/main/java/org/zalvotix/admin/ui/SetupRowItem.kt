package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One row on the setup card.
 *
 * [who] says who acts on the row, and [tag] is an optional small badge with its kind.
 */
class SetupRowItem(
    val key: String,
    val icon: ImageVector,
    val title: String,
    val line: String,
    val who: SetupWho,
    val tag: Pair<String, Tone>? = null,
    /** When set, the row draws this brand logo in place of [icon]. */
    val logo: String? = null,
    /** Text shown in the logo's place when its image is missing. */
    val logoName: String? = null,
    val open: () -> Unit = {},
)
