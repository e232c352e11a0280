/*
 * Holds a composable lambda that shows an InfoButton describing the Portal setting and when it
 * falls back to a still picture.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

internal val portalInfo: @Composable (() -> Unit) = {
            InfoButton(
                "Portal",
                "The glowing portal of the web page's loading screen, in your look's two colours. It is drawn by the graphics chip on this computer, and on phones with Android 13 or newer; older phones get a still picture of it. Off shows the plain background of your look."
            )
        }
