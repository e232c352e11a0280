package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

// What one step of a guide card shows: a title, an optional summary, an optional note, the
// next action and a body.
class GuideStepSpec(
    val label: String,
    val title: String,
    val summary: String? = null,
    val nextLabel: String? = "Next",
    val nextEnabled: Boolean = true,
    val nextWhy: String? = null,
    val nextIcon: ImageVector = LpIcons.arrowRight,
    val onNext: (() -> Unit)? = null,
    val note: String? = null,
    val bare: Boolean = false,
    /** The step moves on by itself, so it shows no next button. */
    val hideNext: Boolean = false,
    val body: @Composable ColumnScope.() -> Unit,
)
