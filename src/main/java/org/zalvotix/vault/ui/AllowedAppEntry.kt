/*
 * Shows one allowed app as three stacked text lines with 2 dp gaps and 8 dp of space below, then a
 * full-width outlined Remove button. The row keeps no state of its own: the text comes from the
 * AllowedApp it was built with, and its only action goes back to the VaultModel.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.EditionAccess

/**
 * One app that may talk to the vault: its name, its key and its signature's
 * fingerprint, with a button that removes it.
 */
internal class AllowedAppEntry(private val m: VaultModel, private val app: AllowedApp) {
    /**
     * The Column and the button are emitted side by side into the caller's layout, so the
     * enclosing container decides where the button sits relative to the text.
     */
    @Composable
    fun emit(col: ColumnScope) {
        Column(
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(bottom = 8.dp),
        ) {
            Text(app.name, color = Lp.strong, fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge)
            Text(app.key, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            // Only the short form of the fingerprint from EditionAccess is shown, after the word
            // Signature.
            Text("Signature ${EditionAccess.shortFingerprint(app.fingerprint)}",
                color = Lp.faint, style = MaterialTheme.typography.labelSmall)
        }
        // Removal is looked up by app.key, not by the name, so two entries with the same name are
        // still told apart. The click calls removeAllowedApp directly, and this class adds no
        // confirmation step.
        PillButton("Remove", LpIcons.x, onClick = { m.removeAllowedApp(app.key) },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
    }
}
