/*
 * Defines a tinted refresh icon with an accessible label.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val lookAgainIcon: @Composable () -> Unit = {
    Icon(LpIcons.refresh, "Look again", tint = Lp.Cyan)
}
