/*
 * Object holding one composable lambda that shows an info button with fixed text.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

internal object PairingLinkInfo {
    val lambda: @Composable () -> Unit = { InfoButton("Pairing link", "A pairing link connects this app to your server. It works once, for ten minutes.") }
}
