/*
 * holds one bar button's label, optional icon, primary and working flags, and click action.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal class BarBtn(
    val text: String,
    val icon: ImageVector?,
    val primary: Boolean,
    val working: Boolean = false,
    val go: () -> Unit,
)
