package org.zalvotix.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

@Composable
private fun ToggleIllustration(s: String) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(Lp.cyan.copy(alpha = 0.10f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Weight 1f gives the text all leftover width, so the switch stays at the end and long
        // text wraps.
        Text(s, Modifier.weight(1f), Lp.ink, fontSize = 14.sp)
        // Corner radius 11dp is half the 22dp height, so the track is a pill. The knob is 16dp
        // with a 3dp end inset, and (22 − 16) / 2 = 3, so its gap is the same at the top, bottom
        // and end.
        Box(
            Modifier.width(40.dp).height(22.dp).clip(RoundedCornerShape(11.dp))
                .background(Lp.green),
        ) {
            // Knob drawn in the "on" position
            Box(Modifier.align(Alignment.CenterEnd).padding(end = 3.dp).size(16.dp).clip(CircleShape).background(Color.White))
        }
    }
}

/** Gear button in the header that opens the settings page. */
@Composable
private fun SettingsButton(model: VaultModel) {
    org.zalvotix.vault.ui.HeaderIconButton(LpIcons.gear, "Settings") { model.go(Screen.Settings) }
}

/** The settings page shown while the vault is locked or not yet set up. */
@Composable
private fun ClosedSettings(model: VaultModel) {
    VaultPage(title = "Settings", kicker = "This app", icon = LpIcons.gear, onBack = { model.closeSettings() }) {
        UpdateSettingsCard()
        // With a connector file present the note asks the user to unlock. Without one it says more
        // settings appear after setup.
        AboutCard(if (model.hasConnectorFile) "Unlock to change everything else." else "More settings appear once your vault is set up.")
    }
}

@Composable
private fun AboutCard(note: String? = null) {
    VCard {
        CardTitle(LpIcons.infoCircle, "About", null)
        Row1(icon = LpIcons.infoCircle, iconTint = Lp.cyan, title = "LibreVault 0.1.78", subtitle = "Free software, GNU AGPL v3 or later", divider = true)
        // With a null note, the card ends after the version row.
        note?.let { Note(it, LpIcons.lock) }
    }
}
