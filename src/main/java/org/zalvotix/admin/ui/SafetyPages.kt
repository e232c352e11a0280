/*
 * Renders the installer's safety summary page and the page for changing it, plus the action
 * buttons that decide when the user may leave each page. Both pages read and write the same safety
 * state held by the controller's installer. The change page also writes the draft flags "keymine"
 * and "savemine". The summary reruns st.prepare() whenever the server, disk choice, LibreVault
 * state or secretsRev changes, so changes made on the other page lead to a fresh prepare. Continue
 * is enabled only once safety is ready and not busy, while Done is blocked only by an unfinished
 * own password.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Wizard
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskChoice
import org.zalvotix.admin.app.PasswordStrength
import org.zalvotix.admin.platform.SecretKind

/**
 * Summary page: each DoneRow takes its ticked state straight from the safety state, so the page
 * only reflects what prepare and the change page have set.
 */
@Composable
fun SafetyPage(c: Controller) {
    val ins = c.installer
    val st = ins.safety
    val wiz = c.wizard
    val provider = wiz.hub.provider

    // Prepare again whenever the server, the disk choice, LibreVault's state
    // or the saved secrets change.
    LaunchedEffect(wiz.serverId, st.disk, st.keeperOk, c.secretsRev) {
        st.prepare()
    }

    PageHero(LpIcons.shield, "Keeping it safe", "All done for you. Change anything if you like.", tone = TileTone.GREEN)

    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        DoneRow(
            LpIcons.key, "Login key",
            when {
                // This branch comes first, so neither later text can show while the key is not
                // ready. With perServerKeys on and keymine "0", the row reads "Made and handed to
                // LibreVault". With perServerKeys off, the row always falls through to the picked
                // key's label.
                !st.keyReady -> "Making the key…"
                // With per-server keys and a new key chosen, the key goes to LibreVault. Otherwise the
                // summary names the picked key, or a generic label when none is picked.
                c.p.device.perServerKeys && ins.draft["keymine"] != "1" -> "Made and handed to LibreVault"
                else -> "Uses ${wiz.key?.label ?: "your key"}"
            },
            tags = null, done = st.keyReady,
        )

        // When encryption is unavailable, this row wins whatever st.disk holds, even SAVED.
        if (!st.canEncrypt) {
            DoneRow(
                LpIcons.lock, "Disk encryption",
                "${provider.name} has no rescue system, so the app can't encrypt this disk.",
                tags = listOf("Not available" to Lp.muted), done = false,
            )
        } else when (st.disk) {
            DiskChoice.SAVED -> DoneRow(
                LpIcons.lock, "Disk encryption",
                if (st.savedToKeeper) "On. Password made and kept in LibreVault"
                else "Making a strong password…",
                tags = listOf("Recommended" to Lp.green), done = st.savedToKeeper,
            )
            DiskChoice.OWN -> DoneRow(
                LpIcons.lock, "Disk encryption",
                if (st.ownOk()) "On. You chose the password"
                else "Choose the password in Change these",
                tags = null, done = st.ownOk(),
            )
            DiskChoice.NONE -> DoneRow(
                LpIcons.lock, "Disk encryption", "Off. Anyone who gets the disk can read it.",
                tags = listOf("Less safe" to Lp.amber), done = false,
            )
        }

        // The unlock row appears only for the two encrypting choices. NONE, or a provider with no
        // rescue system, shows no unlock row.
        if (st.canEncrypt && st.disk == DiskChoice.SAVED) {
            DoneRow(LpIcons.unlock, "Unlock after a restart", "The app unlocks it for you",
                tags = null, done = st.savedToKeeper)
        }
        if (st.canEncrypt && st.disk == DiskChoice.OWN) {
            DoneRow(LpIcons.unlock, "Unlock after a restart",
                "You type the password when the server restarts", tags = null, done = false)
        }
    }

    // The LibreVault line and the error note exclude each other, because the error note also needs
    // keeperOk.
    if (!st.keeperOk) LibreVaultLine(c, "key and disk password")
    if (st.error.isNotBlank() && st.keeperOk) NoteLine(st.error, Lp.amber, LpIcons.warn)

    QuietLink("Change these", LpIcons.edit) { ins.go("safetychange") }
}

/**
 * Continue is enabled only when ready() holds and no work is running; tapping it advances the
 * installer.
 */
fun safetyAction(c: Controller): PageAction {
    val ins = c.installer
    val st = ins.safety
    return PageAction(
        "Continue", LpIcons.arrowRight, ins.safety.ready() && !st.busy,
    ) { ins.advance() }
}

/**
 * Change page for the disk and key choices. It edits the shared state in place, and its own Done
 * button only goes back.
 */
@Composable
fun SafetyChangePage(c: Controller) {
    val ins = c.installer
    val st = ins.safety
    val wiz = c.wizard
    val d = ins.draft

    PageHero(LpIcons.shield, "Change safety", "Only if you want to.")

    // --- Disk ---
    PageBlock {
        CardHead("Disk encryption") { }
        if (!st.canEncrypt) {
            PageNote(LpIcons.warn, "${wiz.hub.provider.name} has no rescue system, so the app can't encrypt this disk.",
                Lp.amber)
        } else {
            ChoiceRow(
                null, "Encrypt, password kept in LibreVault",
                "A strong password is made for you.",
                selected = st.disk == DiskChoice.SAVED, tags = listOf("Recommended" to Lp.green),
            ) {
                // Picking the already selected choice does nothing. A real switch clears both
                // password fields and savedToKeeper, so the summary's encryption row stays
                // unticked until savedToKeeper is set again.
                if (st.disk != DiskChoice.SAVED) { st.disk = DiskChoice.SAVED; st.password = ""; st.again = ""; st.savedToKeeper = false }
            }
            ChoiceRow(
                null, "Encrypt, I'll choose the password",
                "Kept only by you unless you save it yourself.",
                selected = st.disk == DiskChoice.OWN,
            ) {
                if (st.disk != DiskChoice.OWN) {
                    // Drop any disk password kept in LibreVault for this server
                    // and bump secretsRev so SafetyPage prepares again.
                    if (st.keeperOk) {
                        // runCatching swallows a failing remove or bump, and the choice still
                        // switches on the line after. If serverId is null, nothing is removed but
                        // secretsRev is still bumped.
                        runCatching {
                            wiz.serverId?.let { c.secrets.remove(SecretKind.DISK_PASSWORD, it) }
                            c.secretsRev++
                        }
                    }
                    st.disk = DiskChoice.OWN; st.password = ""; st.again = ""; st.savedToKeeper = false
                }
            }
            ChoiceRow(
                null, "Don't encrypt", "Anyone who gets the disk can read it.",
                selected = st.disk == DiskChoice.NONE,
                tags = listOf("Less safe" to Lp.amber),
            ) {
                if (st.disk != DiskChoice.NONE) {
                    // Same cleanup as for the own-password choice above.
                    if (st.keeperOk) {
                        runCatching {
                            wiz.serverId?.let { c.secrets.remove(SecretKind.DISK_PASSWORD, it) }
                            c.secretsRev++
                        }
                    }
                    st.disk = DiskChoice.NONE; st.password = ""; st.again = ""; st.savedToKeeper = false
                }
            }
        }

        // The password fields exist only for the own-password choice, and they start empty after
        // every switch.
        if (st.canEncrypt && st.disk == DiskChoice.OWN) {
            LpField("Disk password", st.password, { st.password = it }, mono = true)
            LpField("Repeat the password", st.again, { st.again = it }, mono = true)
            if (st.password.isNotEmpty())
                Text(PasswordStrength.of(st.password).words, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // The mismatch warning waits until something is typed in the repeat field, so an empty
            // repeat never warns.
            if (st.again.isNotEmpty() && st.password != st.again)
                NoteLine("The two passwords are not the same.", Lp.amber, LpIcons.warn)
            if (st.keeperOk) {
                // The toggle turns "1" into "0", and any other value, including a missing key,
                // into "1".
                val on = d["savemine"] == "1"
                RadioRow(
                    on, "Also keep it in LibreVault",
                    "The app can then unlock the disk for you.",
                ) { d["savemine"] = if (d["savemine"] == "1") "0" else "1" }
            }
        }
    }

    // --- Key ---
    PageBlock {
        CardHead("Login key") { }
        // Without per-server keys, mineKey is always true, so the drop row is hidden and the
        // picker always shows. With them, the picker shows only when keymine is "1".
        val mineKey = d["keymine"] == "1" || !c.p.device.perServerKeys
        if (c.p.device.perServerKeys) {
            DropRow(
                LpIcons.key, null, "Login key",
                listOf(
                    PickOption("new", "New key for this server", LpIcons.key, "Made and kept in LibreVault"),
                    PickOption("mine", "One of my keys", LpIcons.user, "A key you already have"),
                ),
                if (mineKey) "mine" else "new",
                onSelect = {
                val nowMine = it == "mine"
                d["keymine"] = if (nowMine) "1" else "0"
                // The key is not ready until one is made or picked again.
                st.keyReady = false
                if (nowMine) {
                    // Clearing the picked key keeps keyReady false until the user picks a key
                    // again from the reloaded list.
                    wiz.loadKeys(); wiz.key = null
                }
            })
        }
        if (mineKey) {
            // Keyed on Unit, this runs once when the picker branch enters composition, and it
            // loads keys only if none are loaded yet.
            LaunchedEffect(Unit) {
                if (wiz.keys.isEmpty()) wiz.loadKeys()
            }
            KeyPicker(c, wiz)
            // The key counts as ready once one is picked.
            LaunchedEffect(wiz.key) { st.keyReady = wiz.key != null }
        }
    }
}

/** The keys this device offers, one row each; tapping one picks it for the new server. */
@Composable
private fun KeyPicker(c: Controller, wiz: Wizard) {
    // With no keys, only a warning naming the device kind is shown, so wiz.key cannot be set here.
    if (wiz.keys.isEmpty()) {
        PageNote(LpIcons.warn, "No SSH key found on this device (${c.p.device.kind}).", Lp.amber)
        return
    }
    // A row counts as selected when its line equals the picked key's line.
    wiz.keys.forEach { k ->
        ChoiceRow(LpIcons.key, k.label, k.short, selected = wiz.key?.line == k.line) { wiz.key = k }
    }
}

/**
 * The title takes the row's spare width through weight(1f), which pushes the trailing content to
 * the right end. Both callers here pass empty trailing content.
 */
@Composable
private fun CardHead(title: String, trailing: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = Lp.strong, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        trailing()
    }
}

/**
 * Done is blocked only in one case: encryption is possible, the OWN choice is selected, and
 * ownOk() fails. For example, with canEncrypt true, OWN selected and the two passwords different,
 * ok is false. With NONE or SAVED selected, Done is always enabled.
 */
fun safetyChangeAction(c: Controller): PageAction {
    val ins = c.installer
    val st = ins.safety
    val ok = !st.canEncrypt || st.disk != DiskChoice.OWN || st.ownOk()
    return PageAction("Done", LpIcons.check, ok) { ins.back() }
}
