package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

// A tiny composable that provides the given base density to its content
internal class RootDensityProvider(
    private val base: Density,
    private val content: @Composable () -> Unit
) {
    @Composable
    operator fun invoke() {
        // Everything inside content converts dp and sp with base, not the density inherited from
        // above.
        CompositionLocalProvider(LocalDensity provides base, content = content)
    }
}
