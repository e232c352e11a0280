/*
 * Draws a card that collects this server's address on the home network and offers a full-width
 * button to switch to it. The address field writes straight into the caller-owned lan state. The
 * button only sets the shared confirm flag to true, so the switch itself is left to whatever code
 * reads that flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.AccessRead

private class AccessBodyLockedOut(
    private val lan: MutableState<String>,
    private val busy: Boolean,
    private val confirm: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            CardTitle(LpIcons.Wifi, "Locked out?", "Put the panel back on the home network") {}
            Spacer(Modifier.height(Dim.headerGap))
            LpField(
                "This server's address on your home network", lan.value,
                remember(lan) { { v: String -> lan.value = v } },
                placeholder = "192.168.1.20",
            )
            Spacer(Modifier.height(Spacing.rowGap))
            val wifi = LpIcons.Wifi
            val onClick = remember { { confirm.value = true } }
            // Enabled only while nothing is busy and AccessRead.validAddress accepts the current
            // text, so an address that check rejects keeps the button disabled.
            PillButton(
                "Switch to the home network", wifi, onClick, Modifier.fillMaxWidth(),
                PillStyle.PRIMARY, enabled = !busy && AccessRead.validAddress(lan.value),
            )
        }
    }
}
