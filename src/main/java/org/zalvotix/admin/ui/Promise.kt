package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A promise tile: icon, short title, one-line summary and full text. */
internal class Promise(val icon: ImageVector, val title: String, val line: String, val full: String)
