/*
 * Holds three fixed composable lambdas: an 18 dp icon and two text labels, kept as values so they
 * can be passed wherever composable content is expected.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The description string is what accessibility services read out.
 */
internal val suggestedStateIcon: @Composable () -> Unit = {
    Icon(LpIcons.download, "Get suggested state", Modifier.size(18.dp))
}

internal val wentAsSuggestedText: @Composable () -> Unit = {
    Text("State went as suggested")
}

internal val noRealValueText: @Composable () -> Unit = {
    Text("No real-world value given")
}
