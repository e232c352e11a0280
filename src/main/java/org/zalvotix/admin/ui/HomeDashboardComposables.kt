/*
 * Holds composable lambdas for dashboard rows: four identical faint 18 dp arrow icons and one
 * column-scoped page note.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A null content description marks the arrow as decorative, so accessibility services skip it.
 */
internal val HomeDashboardLambda1: @Composable () -> Unit = {
    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.Faint)
}

internal val HomeDashboardLambda2: @Composable () -> Unit = {
    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.Faint)
}

/**
 * Its ColumnScope receiver means it can only be invoked inside Column-style content.
 */
internal val noDashboardNote: @Composable ColumnScope.() -> Unit = {
    PageNote(LpIcons.infoCircle, "This server has no dashboard for you yet.")
}

internal val HomeDashboardLambda4: @Composable () -> Unit = {
    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.Faint)
}

internal val HomeDashboardLambda5: @Composable () -> Unit = {
    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.Faint)
}
