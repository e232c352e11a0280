package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.EnrollHub
import org.zalvotix.admin.app.RowState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.status.Fmt

@Composable
fun FoundationPage(c: Controller) {
    c.secretsRev; c.settings                // re-read on change
    val scope = rememberCoroutineScope()
    var msg = remember { mutableStateOf("") }

    LibreVaultLine(c, "passwords and keys")

    // One row per server, opening that server's keys section.
    // Servers joined only as a member are left out.
    val mine = c.servers.filter { it.paired?.isMember() != true }
    LpCard {
        CardTitle(LpIcons.server, "Every server", if (c.patrol.running) "Checking\u2026" else "Your way in to each one", trailing = { cardTitleExtra(c) })
        VSpace(6)
        mine.forEachIndexed { i, s ->
            val (line, ok) = serverKeysLine(c, s); val last = i == 0
            EntryBox(emphasis = last, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { c.setScreen(Screen.Home); c.openSection(s, ServerSection.KEYS) }) {
                ServerEntryContent(s, ok, line)
            }
        }
        VSpace(10)
        val toAdd = c.keyHealth.toRenewAll()
        // A non-zero count of keys to renew turns the note orange with a key icon; zero turns it
        // green.
        NoteLine(c.keyHealth.line(), if (toAdd > 0) Lp.orange else Lp.green, if (toAdd > 0) LpIcons.key else LpIcons.checkCircle)

        VSpace(10)
        // One button starts the patrol that checks every server and fixes
        // what it can.
        PillButton("Check and fix now", LpIcons.refresh,
            { c.patrol.runNow() },
            Modifier.fillMaxWidth(),
            emphasis = PillStyle.FILLED, busy = c.patrol.running, busyText = "Checking\u2026")

        val bad = c.patrol.shownFailures()
        if (bad.isNotEmpty()) {
            VSpace(8)
            bad.forEach { IconRow(LpIcons.warn, Lp.amber, it) }
        }
        if (c.patrol.fixed.isNotEmpty()) {
            VSpace(8)
            c.patrol.fixed.forEach { IconRow(LpIcons.checkCircle, Lp.green, it) }
        } else if (c.patrol.lastRun > 0 && !c.patrol.running) {
            VSpace(8)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.checkCircle, null, Modifier.size(16.dp), Lp.green); Spacer(Modifier.width(8.dp))
                Text("Last check ${Fmt.ago(c.patrol.lastRun, c.p.now())}", style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
        }
    }

    // This device: is it on the servers, can it be added to more,
    // and the button that adds it.
    LpCard {
        val me = c.enroll.me()
        // Both counts cover only the servers in mine, so member-only servers never count towards
        // "On X of Y".
        val onNow = mine.count { c.enroll.enrolledOn(it) }
        val notYet = mine.filter { !c.enroll.enrolledOn(it) }
        val showKey = remember { mutableStateOf(false) }
        // Only the "android" device kind gets the phone icon.
        CardTitle(if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor, "This ${here(c)}",
            if (me != null) "On $onNow of ${mine.size} servers" else "Not on any server yet")

        c.enroll.devicePublic(private = false)?.let { pub ->
            val fp = KeyFacts.parsePub(pub, c.p.crypto)?.fp ?: ""
            // In an OpenSSH public key line the third space-separated field is the comment.
            // getOrNull gives null when the key has no comment.
            val host = pub.trim().split(' ').getOrNull(2)
            // A CompositionLocal can only be read during composition, so the clipboard is taken
            // here and handed to KeyLineContent for its click handlers.
            val clip = LocalClipboardManager.current
            EntryBox(emphasis = false, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { showKey.value = !showKey.value }) {
                KeyLineContent(c, pub, fp, host, showKey, clip)
            }
        }

        // This device's enrolment state on each server, with its message if any.
        if (c.enroll.rows.isNotEmpty()) {
            VSpace(6)
            c.enroll.rows.forEach { r ->
                val (icon, tint) = when (r.state) {
                    RowState.DONE   -> LpIcons.checkCircle to Lp.green
                    RowState.FAILED -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                // The message is passed only when it is not blank.
                IconRow(icon, tint, r.name, r.message.takeIf { it.isNotBlank() })
            }
        }

        // While enrolment runs, the label turns to "Adding…" and the button shows as busy.
        val working = c.enroll.phase == EnrollHub.Phase.RUNNING
        if (notYet.isNotEmpty()) {
            VSpace(10)
            PillButton(
                label = when {
                    working -> "Adding\u2026"
                    // One server: name it.
                    notYet.size == 1 -> "Add this ${here(c)} to ${notYet.first().name}"
                    else -> "Add this ${here(c)} to ${notYet.size} servers"
                },
                icon = LpIcons.plus,
                modifier = Modifier.fillMaxWidth(),
                emphasis = PillStyle.PRIMARY,
                busy = working,
                onClick = {
                    if (notYet.size == 1) c.scope.launch { addSingle(c, notYet) } else c.enroll.enrolAll()
                },
            )
        }

        // Shown only when more than one device is enrolled.
        if (c.settings.enrolled.size > 1) {
            VSpace(14)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Your devices", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                InfoButton("Your devices", "Every device you enrolled. If one is lost or stolen, Revoke takes its SSH key and its VPN device off all your servers, after showing you what changes on each.")
            }
            DeviceRegisterRows(c, c.settings.enrolled)
        }
    }

    // Only on a device that has an SSH config of its own.
    if (c.p.device.hasSshConfig) {
        // The lambda is remembered so PcCard gets the same instance on every recomposition. It
        // writes into msg, which is shown at the bottom of the page.
        val say: (String) -> Unit = remember { { s -> msg.value = s } }
        PcCard(c, say)
    }

    KeyRegisterCard(c)

    if (c.settings.vpnLog.isNotEmpty()) {
        LpCard {
            CardTitle(LpIcons.list, "VPN log", plural(c.settings.vpnLog.size, "entry", "entries"))
            VSpace(8)
            // Only the last eight entries are listed, newest first. The title still counts them
            // all.
            c.settings.vpnLog.takeLast(8).reversed().forEach { line ->
                val ts = line.substringBefore(' ').toLongOrNull() ?: 0L
                IconRow(LpIcons.clock, Lp.faint, line.substringAfter(' '), if (ts > 0) Fmt.ago(ts, c.p.now()) else null)
            }
        }
    }
    if (msg.value.isNotBlank()) NoteLine(msg.value, Lp.amber, LpIcons.infoCircle)
}
