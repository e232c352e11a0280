package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/** Renders the title bar [tb]. */
@Composable
internal fun TitleBarHost(tb: @Composable () -> Unit) {
    // Adds no layout of its own, so tb draws directly in the caller's scope.
    tb()
}
