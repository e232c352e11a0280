package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** How an Access is presented: its title, the reason shown with it, and its icon. */
class AccessLook(
    val title: String,
    val why: String,
    val icon: ImageVector,
)
