package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestoreKinds
import org.zalvotix.admin.app.RestorePage
import org.zalvotix.admin.status.Fmt

// Shows where the backups are kept and the fields for picking or typing that place.
@Composable
private fun ColumnScope.WherePage(c: Controller) {
    // With no lost server there is nothing to restore from, so the flow goes back to the pick page
    // and this page draws nothing.
    val lost = c.serverRestore.lost ?: run { c.serverRestore.page = RestorePage.PICK; return }
    // The value is unused. The bare read makes this page recompose when it changes, because
    // Compose tracks state read during composition.
    c.secretsRev
    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(Spacing.pagePadding, 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        val kept = c.serverRestore.keys
        // Any message, whether from Next or elsewhere, is shown first, above both the kept and the
        // typed layout.
        c.serverRestore.message.takeIf { it.isNotBlank() }?.let { NoteLine(it, Lp.amber, LpIcons.Warn) }

        if (kept != null) {
            // The keys are kept in LibreVault; the user picks one of their places.
            LpCard {
                CardTitle(LpIcons.Drive, "Where are they kept?",
                    "Chosen for you from your LibreVault copy", body = wherePageBody(lost))
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    // A row is marked chosen by comparing its index with placeIndex, not by
                    // comparing the place itself.
                    kept.places().forEach { place ->
                        val kind = RestoreKinds.of(place.type, place.host)
                        ChoiceRow(
                            leading = if (kind == "storagebox") LpIcons.Cloud else LpIcons.Drive,
                            title = RestoreKinds.title(kind),
                            subtitle = listOfNotNull(
                                place.name.takeIf { it.isNotBlank() }, place.host.ifBlank { null },
                            ).joinToString(" · "),
                            selected = c.serverRestore.placeIndex == place.index,
                            onClick = { c.serverRestore.pickPlace(place) },
                        )
                    }
                }
            }
            StatusCard(Tone.GOOD, "Backup keys kept in LibreVault",
                "Copied ${Fmt.ago(kept.at, c.p.now())}. Nothing to type.", LpIcons.Key)
            // This note depends on the chosen kind even though the keys are kept, since kept keys
            // do not cover a lost Backup Server.
            if (c.serverRestore.kind == "bserver") NoteLine(
                "If the Backup Server itself is gone too, its backups can't be opened yet: that needs its own key. One with a self-made certificate also needs its new certificate before it can connect.",
                Lp.amber, LpIcons.Warn)
        } else {
            // Without kept keys, either LibreVault has to be opened first or the place is typed in.
            if (!c.secretsAvailable) LibreVaultLine(c, "backup keys")
            else StatusCard(Tone.WARN, "No backup keys kept for ${lost.name}",
                "Say where the backups are and type their password.", LpIcons.Key)

            LpCard {
                CardTitle(LpIcons.Drive, "Where are they kept?",
                    "Pick one and fill in what you know")
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    for (kind in listOf("storagebox", "sftp", "bserver")) {
                        // Picking a kind clears message, so an old problem is hidden until Next is
                        // tried again.
                        ChoiceRow(
                            leading = if (kind == "storagebox") LpIcons.Cloud else LpIcons.Drive,
                            title = RestoreKinds.title(kind),
                            subtitle = when (kind) {
                                "storagebox" ->
                                    if (c.serverRestore.boxLinked) "The app finds it in your Hetzner account"
                                    else "Link your Hetzner Storage Box account first"
                                "sftp" -> "Address, folder and password"
                                else -> "Can't be done from typed details yet"
                            },
                            selected = c.serverRestore.kind == kind,
                            onClick = { c.serverRestore.kind = kind; c.serverRestore.message = "" },
                        )
                    }
                }
            }

            // SFTP — typed, with nothing to fill from.
            if (c.serverRestore.kind == "sftp") {
                LpCard {
                    CardTitle(LpIcons.Terminal, "The SFTP server", "Fill in what you know")
                    Column(
                        modifier = Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        LpField("Address", c.serverRestore.form.host,
                            { c.serverRestore.form.host = it }, placeholder = "u123456.your-storagebox.de")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            LpField("Port", c.serverRestore.form.port, { c.serverRestore.form.port = it },
                                modifier = Modifier.weight(1f))
                            LpField("User", c.serverRestore.form.user, { c.serverRestore.form.user = it },
                                modifier = Modifier.weight(2f))
                        }
                        LpField("Folder", c.serverRestore.form.path, { c.serverRestore.form.path = it })
                        LpField("Login password", c.serverRestore.form.loginPassword,
                            { c.serverRestore.form.loginPassword = it }, secret = true)
                    }
                }
            }

            // The password the backups were made with; not asked for a Backup Server.
            if (c.serverRestore.kind != "bserver") {
                LpCard {
                    CardTitle(LpIcons.Key, "Backup password", "The one the backups were made with")
                    Column(modifier = Modifier.padding(top = Dim.headerGap)) {
                        // The label is empty because the card title already names the field.
                        LpField("", c.serverRestore.form.backupPassword,
                            { c.serverRestore.form.backupPassword = it }, secret = true)
                    }
                }
            }

            // Only the Backup Server kind gets this note. The password card above is skipped for
            // it, since its passwords stay in its own vault.
            if (c.serverRestore.kind == "bserver") {
                NoteLine(
                    "A Backup Server keeps its passwords in its own vault, which you open through LibreVault. " +
                    "Nothing is copied from it, so restoring from one is done there. Pick a Storage Box or any SFTP server here.",
                    Lp.amber, LpIcons.Warn)
            }
        }

        // && binds tighter than ||. The problem shows once Next has put a message up, or when a
        // Backup Server is chosen without kept keys. A fresh page otherwise opens without a
        // warning.
        val blocked = c.serverRestore.placeProblem()
            ?.takeIf { c.serverRestore.message.isNotBlank() || c.serverRestore.kind == "bserver" && c.serverRestore.keys == null }
        blocked?.let { NoteLine(it, Lp.amber, LpIcons.Warn) }

        PillButton("Next", LpIcons.ArrowRight, {
            val problem = c.serverRestore.placeProblem()
            // placeProblem is asked again at click time rather than reusing the value from
            // composition. Its text goes into message, which also turns on the blocked note above.
            if (problem != null) c.serverRestore.message = problem
            else {
                // Clearing the message here means the blocked note stays hidden if the user comes
                // back to this page.
                c.serverRestore.message = ""
                c.serverRestore.page = RestorePage.NEW
                c.serverRestore.loadChoices()
            }
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            enabled = c.serverRestore.placeProblem() == null)
    }
}
