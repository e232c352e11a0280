/*
 * Draws one MetaChip per tag, in list order, from its label and color.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun PageRowBodyChips(tags: List<Pair<String, Color>>) {
    // An empty list draws nothing; the second argument is always null.
    tags.forEach { (label, color) -> MetaChip(label, null, color) }
}
