package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.app.ServerSection

// A sidebar group of server sections, with its title, subtitle and icon.
internal class SectionGroup(
    val title: String,
    val sub: String,
    val icon: ImageVector,
    val sections: List<ServerSection>,
)
