package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One option in a pick list. [line] is the optional second line, [badge] a small
 * tag, [group] the optional group the row belongs to, and [lead], when set, the
 * composable shown in the row's leading slot.
 */
class PickOption<T>(
	val value: T,
	val label: String,
	val icon: ImageVector,
	val line: String? = null,
	val badge: String? = null,
	val group: String? = null,
	val lead: (@Composable () -> Unit)? = null,
)
