/*
 * Draws a modal prompt, pinned to the bottom over a dimmed screen, where the user allows or
 * declines an app's use of their sign-in on a server. The caller owns all state: busy and error
 * arrive as parameters, and each button only invokes its callback, so the sheet shows progress and
 * failures but never changes them.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Bottom sheet asking whether an app may use the user's sign-in on a server.
 */
@Composable
fun ApproveSheet(
    app: String,
    server: String,
    address: String,
    busy: Boolean,
    error: String?,
    /** Who said this app may ask, if anyone. */
    addedBy: String?,
    onAllow: () -> Unit,
    onNotNow: () -> Unit,
) {
    // Translucent black scrim over the whole screen, with the content aligned to the bottom
    // centre.
    Box(
        Modifier.fillMaxSize().background(Color(0x99000000)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // On wide screens the column stops at 560dp. On narrower ones it fills the width, inset by
        // 16dp.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            LpCard {
                CardTitle(LpIcons.signIn, "Allow $app", subtitle = address)
                VSpace(10)
                Text("$app wants to use your sign-in on $server. It gets its own key for this server.",
                    style = MaterialTheme.typography.bodyMedium)
                // Each optional note brings its own 8dp spacer, so a null note leaves no gap.
                if (addedBy != null) {
                    VSpace(8)
                    NoteLine("$addedBy says this app may ask.", tone = Lp.cyan, icon = LpIcons.infoCircle)
                }
                if (error != null) {
                    VSpace(8)
                    NoteLine(error, tone = Lp.red, icon = LpIcons.warn)
                }
                VSpace(14)
                // While busy, Allow shows its busy label.
                PillButton("Allow", LpIcons.check, onAllow, Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED, busy = busy, busyLabel = "Allowing\u2026")
                VSpace(8)
                // Disabled while busy, so the sheet cannot be dismissed mid-request.
                PillButton("Not now", null, onNotNow, Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED, enabled = !busy)
            }
        }
    }
}
