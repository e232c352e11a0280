/*
 * Three Compose screens read state from the Controller `c` and its `p` members, and send button
 * presses back through Controller calls: an app-updates page, a permissions page and a
 * certificate-trust dialog. UpdatesPage keeps its own small state (`tick`, `busy`, `progress`,
 * `err`). Its network work goes through the two private suspend wrappers at the end, which run
 * AppUpdates calls on the IO dispatcher and turn the outcome into an error string or null.
 * PermissionsPage sorts permission rows into groups and opens a steps sheet for permissions that
 * must be switched on by hand. CertDialog shows only while `c.certAsk` is set.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.zalvotix.admin.platform.AppUpdates
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.niceToHave
import org.zalvotix.admin.platform.Permission
import org.zalvotix.admin.status.Fmt
import androidx.compose.runtime.rememberCoroutineScope

/** The app updates page. */
@Composable
fun UpdatesPage(c: Controller) {
    val scope = rememberCoroutineScope()
    val updates = c.p.updates
    // A counter bumped after every action that can change what `updates` reports; reading it just
    // below makes this composition depend on it, so the offer and the last check time are read
    // again.
    var tick by remember { mutableStateOf(0) }
    // Holds "check" or "install" while that job runs and null when idle; the Check now, Update and
    // Later buttons are disabled while it is set.
    var busy by remember { mutableStateOf<String?>(null) }
    // Download fraction from 0 to 1, fed by the install callback; it is only read when
    // `c.p.selfUpdate` is null.
    var progress by remember { mutableStateOf(0f) }
    var err by remember { mutableStateOf("") }
    // Read so that "Later" and the switch make the offer be asked for again.
    tick
    // A pair of new version and optional release notes, or null when there is nothing to offer;
    // this choice picks which of the two cards below is drawn.
    val offer = updates.offer()
    val check: () -> Unit = {
        busy = "check"
        err = ""
        scope.launch {
            // The lambda runs after the IO work returns, back on the scope's dispatcher, so it can
            // write Compose state.
            updates.check { problem ->
                busy = null
                // A null or blank problem counts as success, so the `err` cleared above stays
                // empty.
                if (problem != null && problem.isNotBlank()) err = problem
                tick++
            }
        }
    }
    if (offer != null) {
        StatusCard(
            tone = Tone.WARN,
            title = "Version ${offer.first} is ready",
            line = "You have 0.41.61",
            icon = LpIcons.download,
            infoTitle = "App updates",
            info = "The app asks updates.example for new versions about twice a day unless you turn this off. It sends nothing about you. A download is checked against its published SHA-256 and must be this app, signed with the same certificate, before Android's installer opens; Android asks you to confirm.",
            action = {
                val self = c.p.selfUpdate
                val busyNow = (self?.working == true) || busy == "install"
                val pct = ((self?.progress ?: progress) * 100).toInt()
                val label = when {
                    // A running download wins over a finished one; for example, progress 0.42
                    // gives "Downloading 42%". Progress comes from `selfUpdate` when it exists and
                    // from the local fraction otherwise.
                    busyNow -> "Downloading $pct%"
                    self?.ready == true -> "Install"
                    else -> "Update"
                }
                PillButton(label, LpIcons.download, { c.withPermission("install") { err = ""; if (self != null) self.update(scope, self.newest) else {
                    busy = "install"
                    scope.launch { updates.install({ progress = it }) {
                        busy = null
                        if (it != null && it.isNotBlank()) err = it
                    } }
                } } },
                    style = PillStyle.POSITIVE, enabled = busy == null && !busyNow)
            },
        ) {
            // A failed download shows its error once it has stopped working.
            val shown = err.ifBlank { c.p.selfUpdate?.takeIf { !it.working }?.error ?: "" }
            // A local error outranks the one from `selfUpdate`, which is shown only once that
            // download has stopped working.
            if (shown.isNotBlank()) NoteLine(shown, Lp.red, LpIcons.warn)
            else {
                val self = c.p.selfUpdate
                // The ready note appears only when no error is shown and the download has
                // finished.
                if (self != null && self.ready && !self.working)
                    NoteLine("Downloaded and ready to install", Lp.green, LpIcons.checkCircle)
            }
        }
    } else {
        // A `lastCheck` of 0 is read as never checked, which gives the plain "Not checked yet"
        // card.
        val ok = updates.lastCheck > 0
        StatusCard(
            tone = if (ok) Tone.GOOD else Tone.PLAIN,
            title = if (ok) "You have the newest version" else "Version 0.41.61",
            line = if (ok) "0.41.61 · checked ${Fmt.ago(updates.lastCheck, c.p.now())}"
                else "Not checked yet",
            icon = LpIcons.update,
            infoTitle = "App updates",
            info = "The app asks updates.example for new versions about twice a day unless you turn this off. It sends nothing about you. A download is checked against its published SHA-256 and must be this app, signed with the same certificate, before Android's installer opens; Android asks you to confirm.",
            action = {
                PillButton("Check now", LpIcons.update, check, style = PillStyle.PRIMARY, enabled = busy == null)
            },
        ) {
            if (err.isNotBlank()) NoteLine(err, Lp.red, LpIcons.warn)
        }
    }
    RowsCard {
        // `== true` treats a null setting as off.
        val on = updates.auto == true
        SwitchRow(LpIcons.bell, "Check automatically",
            if (on) "About twice a day" else "Off", on, { updates.auto = it
            tick++ })
        // Offered only while there is an offer that is not already snoozed; after `later()` the
        // bumped `tick` asks for the offer again, which may now be null.
        if (offer != null && !updates.snoozed) ActionRow(LpIcons.clock, "Not now", "Ask again later",
            button = "Later", onClick = { updates.later(); tick++ }, enabled = busy == null)
    }
    // The notes group is skipped when the notes are missing or blank.
    if (offer != null) offer.second?.takeIf { it.isNotBlank() }?.let { notes ->
        OpenGroup(LpIcons.notes, "What's new in ${offer.first}") { EntryBox { Text(notes) } }
    }
}

/** The permissions page. */
@Composable
fun PermissionsPage(c: Controller) {
    // Rows are split twice: needed versus nice-to-have, then needed-but-not-granted by whether
    // they are allowed or installed. Nice-to-have rows never change the top card.
    val all = c.permissionRows()
    val needed = all.filterNot { it.niceToHave }
    val nice = all.filter { it.niceToHave }
    // These are separate apps that have to be installed rather than allowed.
    val handled = { id: String -> id == "librevpn" || id == "librevault" }
    val missing = needed.filter { !it.granted && !handled(it.id) }
    val apart = needed.filter { !it.granted && handled(it.id) }
    var steps by remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    when {
        // Cases are tried in order. For example, 2 missing and 1 apart gives n = 3 and "3 things
        // still need finishing". With 0 missing and apart titles A and B, the card reads "A and B
        // aren't installed".
        missing.isEmpty() && apart.isEmpty() -> StatusCard(
            tone = Tone.GOOD, title = "All allowed", line = "Nothing to do", icon = LpIcons.checkCircle,
        )
        missing.isEmpty() -> {
            val n = apart.size
            StatusCard(tone = Tone.FINISH,
                title = if (n == 1) "1 thing to finish" else "$n things to finish",
                line = apart.joinToString(" and ") { it.title } + if (n == 1) " isn't installed" else " aren't installed",
                icon = LpIcons.wrench)
        }
        else -> {
            val n = missing.size + apart.size
            StatusCard(
                tone = Tone.WARN,
                title = if (n == 1) "1 thing still needs allowing" else "$n things still need finishing",
                line = if (apart.isEmpty()) "The others are fine"
                       else apart.joinToString(" and ") { it.title } + " not installed",
                icon = LpIcons.warn,
                action = { PillButton("Allow all", LpIcons.check, {
                    // Restricted to the missing ids, so apps that must be installed and
                    // nice-to-have permissions are left alone.
                    c.allowAll(only = missing.map { it.id }.toSet())
                }, style = PillStyle.PRIMARY) },
            )
        }
    }
    if (needed.isNotEmpty())
        LpCard {
            CardTitle(LpIcons.checkCircle, "Needed", "The app works best with these")
            // `i == 0` highlights the first row; the callback lets a row open the steps sheet.
            needed.forEachIndexed { i, p -> PermissionsPageRow(c, p, i == 0) { steps = it } }
        }
    if (nice.isNotEmpty()) {
        val waiting = nice.filter { !it.granted }
        // With every nice-to-have granted, the badge lists their titles. Otherwise it counts the
        // waiting ones; for example, only "librevault" waiting gives "1 not set up".
        val badge = when {
            waiting.isEmpty() -> nice.joinToString(", ") { it.title }
            waiting.all { it.id == "librevault" } -> "${waiting.size} not set up"
            waiting.none { it.id == "librevault" } -> "${waiting.size} not allowed"
            else -> "${waiting.size} to set up"
        }
        LpCard {
            CardTitle(LpIcons.star, "Nice to have", badge)
            nice.forEachIndexed { i, p -> PermissionsPageRow(c, p, i == 0) { steps = it } }
        }
    }
    // The sheet shows while `steps` holds a title and its steps; closing it resets `steps` to
    // null.
    steps?.let { (title, s) ->
        LpSheet(title, "Do this in Android's settings", onClose = { steps = null },
            icon = LpIcons.gear) {
            s.forEachIndexed { i, step -> EntryBox { Text("${i + 1}. $step") } }
            PrimaryButton("Open Android's settings", LpIcons.arrowRight, {
                // The permission is found again by title, since the sheet keeps only the title;
                // the first match wins, and with no match the button only closes the sheet.
                val perm = all.firstOrNull { it.title == title }; steps = null
                if (perm != null) c.allowPermission(perm.id)
            })
        }
    }
}

/** One permission row; `first` marks the first row of its card. */
@Composable
private fun PermissionsPageRow(
    c: Controller,
    p: Permission,
    first: Boolean,
    setSteps: (Pair<String, List<String>>?) -> Unit,
) {
    // Any id not listed falls back to the mic icon.
    val icon = when (p.id) { "camera" -> LpIcons.camera; "librevault" -> LpIcons.libreVault; "battery" -> LpIcons.battery; "librevpn" -> LpIcons.libreVpn; "notifications" -> LpIcons.bell; "install" -> LpIcons.download; else -> LpIcons.mic }
    // An ungranted row shows its note when the note is non-blank, and the reason otherwise.
    SRow(icon, p.title, if (!p.granted && p.note.isNotBlank()) p.note else p.why, highlighted = first,
        tint = when { p.granted -> Lp.green; p.niceToHave -> Lp.cyan; else -> Lp.amber },
        art = PartnerIcons.bitmapOf(p.id)) {
        if (p.granted) StateMark(true, size = 22)
        else PillButton(p.button, icon = null, {
            // Some permissions can only be turned on by hand in Android's settings;
            // for those the steps are shown in a sheet.
            val handsOn = c.p.permissions.handsOn(p.id)
            // A non-null list of hand steps opens the sheet instead of asking Android directly.
            if (handsOn != null) setSteps(p.title to handsOn) else c.allowPermission(p.id)
        }, style = PillStyle.PRIMARY)
    }
}

/** Asks whether to trust a server's certificate. */
@Composable
fun CertDialog(c: Controller) {
    // Nothing is drawn while no trust question is pending.
    val ask = c.certAsk ?: return
    // Falls back to the origin when no saved server has the asked id.
    val name = c.servers.firstOrNull { it.id == ask.serverId }?.name ?: ask.origin
    // For example, "A1B2C3D4" becomes "a1:b2:c3:d4". Each chunk of 24 characters holds eight "xx:"
    // pairs, so full lines end with a colon.
    val hex = ask.fingerprint.lowercase()
        .chunked(2).joinToString(":") // colon-separated hex pairs
        .chunked(24).joinToString("\n") // eight pairs per line
    // For a changed certificate only Dismiss is offered, with no way to trust it from here; every
    // dismissal clears `certAsk`.
    LpDialog(
        title = if (ask.changed) "The certificate has changed" else "Trust this certificate?",
        onDismiss = { c.certAsk = null },
        actions = {
            if (!ask.changed) LpTextButton({ c.trustCert(ask) }) { Text("Trust") }
            else LpTextButton({ c.certAsk = null }, LpIcons.x) { Text("Dismiss") }
        },
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            if (ask.changed) {
                Fact("$name now shows a different certificate than the one trusted",
                    LpIcons.warn, color = Lp.amber)
                Fact("Nothing was sent", LpIcons.check)
                Fact(
                    "If you replaced it yourself, pair again; otherwise someone may be in between",
                    LpIcons.shield,
                )
            } else {
                Fact(
                    "$name (${ask.origin}) uses a certificate no authority vouches for",
                    LpIcons.warn, color = Lp.amber,
                )
                Fact("Compare this fingerprint with the one the server shows (ZalvoTix, Settings, Certificates) before you trust it",
                    LpIcons.shield)
            }
            InsetPanel { Text(hex) }
        }
    }
}

/** [AppUpdates.check] away from the screen's thread; [done] hears what went wrong, or null. */
private suspend fun AppUpdates.check(done: (String?) -> Unit) {
    // The member `check()` returns a success flag; false becomes the fixed message below.
    val ok = withContext(Dispatchers.IO) { check() }
    done(if (ok) null else "Couldn't reach the update server. Try again later.")
}

/** [AppUpdates.install] away from the screen's thread; [done] hears what went wrong, or null. */
private suspend fun AppUpdates.install(progress: (Float) -> Unit, done: (String?) -> Unit) {
    // The member `install` already yields an error string or null, which is passed on unchanged.
    done(withContext(Dispatchers.IO) { install(progress) })
}
