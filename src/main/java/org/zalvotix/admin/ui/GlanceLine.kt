/*
 * Holds one glance row: an id, an icon, a title, detail text and an ok flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

class GlanceLine(val id: String, val icon: ImageVector, val title: String, val detail: String, val ok: Boolean)
