package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One of the status tiles on the Home screen. */
class PulseTile(val id: String, val icon: ImageVector, val label: String, val value: String, val mark: TileMark)
