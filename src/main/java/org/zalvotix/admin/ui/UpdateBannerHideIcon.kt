/*
 * Provides the small muted X icon used to hide a version.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Size, tint and content description are fixed here, so every caller gets the same look and screen
 * reader label.
 */
internal val hideIcon: @Composable (() -> Unit) = {
            Icon(
                LpIcons.x,
                contentDescription = "Hide this version",
                modifier = Modifier.size(18.dp),
                tint = Lp.muted,
            )
        }
