/*
 * Draws a card listing the SSH keys found in ~/.ssh on this computer, and a sheet that sends the
 * helper key to chosen servers. KeysOnThisComputerCard starts a one-off scan through c.keyRec and
 * reads its computerKeys. It renders each key with keyEntryContent, passing the servers that
 * keyRec.opens matches to the key's fingerprint. Its main button opens HelperKeySheet. The sheet
 * ticks every eligible server, calls c.addHelperKeyTo on c.scope, and then shows each server's
 * result until Done closes it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.app.ComputerKey
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

/**
 * True only when the device has an SSH config and its kind is not "android". For example, an
 * "android" device that has an SSH config still gives false.
 */
fun hasComputerKeys(c: Controller) = c.p.device.hasSshConfig && c.p.device.kind != "android"

/** Keys in ~/.ssh on this computer, each showing the servers it opens. */
@Composable
fun KeysOnThisComputerCard(c: Controller) {
    // Read so the card recomposes when secrets change
    c.secretsRev
    // Plain remember, not rememberSaveable, so an open sheet is forgotten once the card leaves
    // composition.
    var helperSheetOpen by remember { mutableStateOf(false) }
    // Keyed on Unit, this runs once each time the card enters composition. The computerScanned
    // check skips the scan when one has already been done.
    LaunchedEffect(Unit) { if (!c.keyRec.computerScanned) c.keyRec.scanComputer() }
    val keys = c.keyRec.computerKeys

    LpCard {
        // The subtitle is the plural count followed by " · all yours", or "None in ~/.ssh" when
        // the list is empty.
        CardTitle(
            LpIcons.monitor, "Keys on this computer",
            if (keys.isEmpty()) "None in ~/.ssh" else plural(keys.size, "key") + " · all yours",
            trailing = { keysCardTrailing(c) },
        )
        // Servers reachable over SSH that the helper key can be added to, leaving out ones you're only a member of
        val canUseHelper = c.servers.any { c.hasSsh(it) && it.paired?.isMember != true }
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // spacedBy adds another rowGap after this spacer, so subtracting rowGap here keeps the
            // total space under the header equal to Dim.headerGap.
            Spacer(Modifier.height(Dim.headerGap - Spacing.rowGap))
            for (key in keys) {
                // Servers are matched by public-key fingerprint, so two key files with the same
                // fingerprint list the same servers.
                val opens = c.keyRec.opens(key.pub.fp)
                // A key with no record counts as not being a helper.
                val helper = key.record?.helper == true
                EntryBox(pad = false) {
                    keyEntryContent(opens, key, helper = helper)
                }
            }
            if (keys.isEmpty()) {
                EntryBox(pad = false) {
                    Text(
                        "No keys in your ~/.ssh on this computer. When you tick one to open one of " +
                            "your servers it's added here too, so you can log in from your computer.",
                        fontSize = 13.sp, color = Lp.muted,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // The button is disabled when no server qualifies, even if a helper already exists.
            // Pressing it only opens the sheet.
            PillButton(
                if (c.keyRec.hasHelper()) "Add the helper key to servers" else "Make a helper key",
                LpIcons.key, { helperSheetOpen = true }, Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY, enabled = canUseHelper,
            )
        }
    }

    // The sheet is drawn outside LpCard, and its close callback clears the flag.
    if (helperSheetOpen) HelperKeySheet(c) { helperSheetOpen = false }
}

/** The keys card's info button: what these keys are and where they come from. */
@Composable
private fun keysCardTrailing(c: Controller) {
    InfoButton(
        "Keys on this computer",
        "The SSH keys in ~/.ssh on ${c.enroll.deviceName()}. Each shows the servers it opens, so you can " +
            "log in from a terminal here. A helper key is one the app made for scripts on this computer.",
    )
}

/** One key: its file, its fingerprint, and the servers it opens. */
@Composable
private fun keyEntryContent(opens: List<Server>, key: ComputerKey, helper: Boolean) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows only the file name; a path with no '/' is shown whole.
            Text(key.path.substringAfterLast('/'), Modifier.weight(1f), color = Lp.strong,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (helper) Tag("Helper", Lp.cyan)
        }
        Text(key.pub.fp, fontSize = 12.sp, fontFamily = FontFamily.Monospace, color = Lp.faint,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(
            if (opens.isEmpty()) "Opens none of your servers" else "Opens " + opens.joinToString(", ") { it.name },
            fontSize = 13.sp, color = Lp.muted,
        )
    }
}

/**
 * Lets the user tick servers and add the helper key to them, then shows one result line per
 * server.
 */
@Composable
private fun HelperKeySheet(c: Controller, close: () -> Unit) {
    // Servers reachable over SSH that you aren't only a member of
    val eligible = remember {
        // Remembered once, so the rows stay fixed while the sheet is open. It uses the same filter
        // as canUseHelper, so an enabled card button means at least one row.
        c.servers.filter { c.hasSsh(it) && it.paired?.isMember != true }
    }
    // Every eligible server starts ticked, keyed by its id.
    val picked = remember { mutableStateMapOf<String, Boolean>().apply { eligible.forEach { put(it.id, true) } } }
    var adding by remember { mutableStateOf(false) }
    var results by remember { mutableStateOf<Map<String, String>?>(null) }
    val selected = picked.count { it.value }
    val hosterName = c.enroll.deviceName()

    LpSheet(
        title = "Helper key", subtitle = hosterName,
        onClose = close,
        footer = {
            Text(
                "The helper key stays on this computer.",
                fontSize = 13.sp, color = Lp.muted,
            )
        },
        icon = LpIcons.key,
    ) {
        Fact("Scripts on this computer can use it to log in to the servers you tick", LpIcons.terminal)
        for (s in eligible) {
            val done = results?.containsKey(s.id) == true
            // Ticks are frozen while adding and after results arrive, so the picks cannot drift
            // from what was sent.
            CheckRow(
                checked = picked[s.id] == true,
                label = s.name,
                hint = if (done) results?.get(s.id) ?: "Added" else "",
                onChange = {
                    if (!adding && results == null) picked[s.id] = it
                },
            )
        }
        // Once results exist, the add button is replaced by Done, and the sheet cannot run a
        // second add.
        if (results == null) {
            PillButton(
                if (adding) "Adding…" else if (selected == 0) "Pick a server" else "Add to " + plural(selected, "server"),
                LpIcons.key,
                {
                    // Set before launching, so the label, the loading state and the tick guard
                    // switch over at once.
                    adding = true
                    c.scope.launch {
                        // Reads the ticks when the coroutine runs, which is after adding has
                        // already frozen them.
                        val picks = eligible.filter { picked[it.id] == true }
                        // A non-null map switches the sheet to its Done state and fills each
                        // server's hint.
                        results = c.addHelperKeyTo(picks)
                        adding = false
                    }
                },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = selected > 0, loading = adding,
            )
        } else {
            // Done only calls close, which clears the parent's helperSheetOpen flag.
            PillButton("Done", LpIcons.check, close, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}
