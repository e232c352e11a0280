/*
 * Draws a server's access screen in three parts: a status card on whether this device can reach
 * each access part, a card listing every key that can log in, and bottom sheets for details,
 * adopting, naming and removing keys. Each sheet is open while its remembered variable is non-null
 * or true, and closing it resets that variable. Slow work such as reading keys, removing keys or
 * making new ones runs on c.scope. It sets busy while it runs and puts any failure message into
 * error, which shows as a red note. The access parts come from NeedsYou.access and the key rows
 * come from linesOf. The two helpers at the end report control sizes to TileProbe and test whether
 * a key record has a place on this device.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoles
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.KeyHygieneStep
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt
import androidx.compose.ui.layout.onSizeChanged
import org.zalvotix.admin.bank.KeyRecord

/** Which keys can log in to this server, and whether this device can always get in. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun SshKeysContent(c: Controller, s: Server) {
    // Read so the screen recomposes when a secret changes.
    c.secretsRev
    // The step's id is the key for the who-looks-after-this mode in ctx, and its explain text
    // fills the card whenever the last read did not fail.
    val step = KeyHygieneStep
    val ctx = c.installer.ctxFor(s)
    // facts stays null until this server's keys have been read at least once. Null means "not
    // checked yet", starts the first-visit scan and keeps allSet false.
    val facts = c.settings.keyFacts[s.id]
    c.bank.findings(s)
    val lines = linesOf(c, s)
    c.enroll.me()
    // When offer is true, the dashed "give this device its own key" block appears at the top of
    // the key list.
    val noKeyOfItsOwn = sshKeyView(c, s).offer
    // This count drives the amber warning and the "needs a yes" part of the keys card subtitle.
    val unknownCount = lines.count { it.unknown }

    // busy and error are remembered with s.id as the key, so switching to another server starts
    // them fresh.
    var busy by remember(s.id) { mutableStateOf(false) }
    var error by remember(s.id) { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf<KeyLine?>(null) }
    // picked and adopting start from the fingerprints in KeysProbe.pick and KeysProbe.adopt,
    // matched against the current lines. If no line has that fingerprint, they start null.
    // remember has no key here, so this only sets the first value.
    var picked by remember { mutableStateOf(KeysProbe.pick?.let { fp -> lines.firstOrNull { it.fp == fp } }) }
    var adopting by remember { mutableStateOf(KeysProbe.adopt?.let { fp -> lines.firstOrNull { it.fp == fp } }) }
    var describing by remember { mutableStateOf<KeyLine?>(null) }
    var removingAll by remember { mutableStateOf(false) }
    var adding by remember { mutableStateOf(false) }

    // runCatching catches any exception from scan, so busy is cleared on success and on failure
    // alike. The failure's message becomes error.
    val scan = {
        busy = true
        error = null
        c.scope.launch {
            runCatching { c.bank.scan(s) }.onFailure { error = it.message }
            busy = false
        }
    }

    // mode is passed into WhoSpec together with a setter that writes the user's new choice back
    // into ctx.
    val mode = ctx.mode(step.id)
    // A failed read wins over missing facts in every label below.
    val failed = readFailed(c, s)
    // This requester is attached to the keys card further down, so the effect below can scroll to
    // it.
    val keysCard = remember { BringIntoViewRequester() }

    // Scroll the keys card into view when another screen asked for it, once.
    LaunchedEffect(c.keysReveal) {
        // The effect runs again each time c.keysReveal changes. Clearing the flag afterwards makes
        // each request scroll only once.
        if (!c.keysReveal) return@LaunchedEffect
        delay(250)
        // A failed bringIntoView is ignored, and the flag is still cleared after it.
        runCatching { keysCard.bringIntoView() }
        c.keysReveal = false
    }

    // Access parts are only read once keysLine returns a line. With an empty list, all { } is
    // true, so allSet then depends only on facts and failed.
    val access = if (keysLine(c, s) != null) NeedsYou.access(c, s) else emptyList()
    val okCount = access.count { it.ok }
    val allSet = access.all { it.ok } && facts != null && !failed
    val broken = access.firstOrNull { it.known && !it.ok }
    // checking means nothing is known to be broken yet, but either nothing has been read or some
    // part is still unknown. Example: four parts, three ok and one unknown, with facts present,
    // gives checking true and the title "Checking…".
    val checking = !allSet && !failed && broken == null && (facts == null || access.any { !it.known })

    // The label order is: failure first, then never read, then how long ago facts.at was, measured
    // against c.p.now().
    val checked = when {
        failed -> "couldn't check"
        facts == null -> "not checked yet"
        else -> "checked " + Fmt.ago(facts.at, c.p.now())
    }
    val device = here(c)
    // The title follows the same priority as the tone below: all set, then checking, then the "how
    // this device gets in" line with the checked label.
    val title = when {
        allSet -> "All set · this $device can always get in"
        checking -> "Checking…"
        else -> "How this $device gets in · $checked"
    }

    // First visit with nothing read yet: read the logins on our own.
    LaunchedEffect(s.id) {
        // Runs once for each server: it starts a scan only if nothing has been read, the last read
        // did not fail and no scan is running. After a failure it does not retry by itself; only
        // "Check again" does.
        if (facts == null && !failed && !busy) scan()
    }

    // When the read failed, the step's own explanation is replaced, because it cannot describe
    // keys that were never read.
    val how = if (failed) {
        "The list of keys is read over SSH, and this $device has no working SSH login to ${s.name}" +
            " yet. Give it its own key below, or use Get me back in on the server's Overview.\n\n"
    } else {
        step.explain(ctx).info + "\n\n"
    }
    val explain = "Whether this $device can get in to ${s.name}" +
        ": the login, the admin (root) login, the key that reaches the locked screen and the disk encryption password. The disk encryption password is the password that unlocks the server's encrypted disk after a restart; the disk unlock key only lets this " +
        device + " reach that screen.\n\n" + how +
        "The chip says who looks after this: Automatic keeps it right by itself, Check only just tells you when something is off, and I'll do it myself leaves it entirely to you."

    // The disk password part opens the disk unlock save sheet. Any other part runs the needs row
    // whose key is "access:" plus the part's key. If there is no such row, it gives this device
    // its own key and records any failure in error.
    val fix: (AccessPart) -> Unit = { a ->
        if (a.key == "diskpw") {
            c.diskUnlock.openSave(s)
        } else {
            // The same fix the needs list offers for this part; this device's own login is enrolled.
            val row = NeedsYou.accessRows(c, s).firstOrNull { it.key == "access:${a.key}" }
            if (row != null) row.go()
            else c.scope.launch { runCatching { c.keyRec.giveOwnKey(s) }.onFailure { error = it.message } }
        }
    }
    // detail holds the part whose sheet is open, and it is reset when the server changes.
    var detail by remember(s.id) { mutableStateOf<AccessPart?>(null) }

    // Tone and icon follow the same three cases: all set is good, checking is plain, anything else
    // is a warning.
    val tone = if (allSet) Tone.GOOD else if (checking) Tone.PLAIN else Tone.WARN
    val icon = if (allSet) LpIcons.checkCircle else if (checking) LpIcons.infoCircle else LpIcons.warn
    // The badge appears only in the warning case and only when there are parts. Example: three of
    // four parts ok gives "3/4".
    val count = if (!allSet && !checking && access.isNotEmpty()) "$okCount/${access.size}" else null
    val status = when {
        allSet -> "All set"
        checking -> "Checking…"
        facts != null -> "checked " + Fmt.ago(facts.at, c.p.now())
        else -> checked
    }

    StatusCard(
        tone, "Access", title, icon, "Access", explain.trim(),
        action = {
            if (facts != null || failed) {
                PillButton("Check again", LpIcons.refresh, { scan() }, Modifier, PillStyle.OUTLINED)
            }
        },
        who = WhoSpec(mode, { ctx.setMode(step.id, it) }, true),
        shortLine = status,
        badge = count,
    ) {
        // Each part is a row that opens its detail sheet when tapped. Parts that are not ok get a
        // Fix button, but only while the card is not all set.
        access.forEachIndexed { i, a ->
            EntryBox(first = i == 0, modifier = Modifier.clickable { detail = a }) {
                Text(accessLook(c, a.key).title)
                if (!allSet && !a.ok) {
                    PillButton("Fix", LpIcons.wrench, { fix(a) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                }
            }
        }
    }

    detail?.let { a ->
        val look = accessLook(c, a.key)
        LpSheet(look.title, s.name, { detail = null }, icon = look.icon) {
            EntryBox(true) { Text(look.why) }
            EntryBox {
                // A note on the part takes the place of the plain works or doesn't-work sentence.
                Text(a.note ?: if (a.ok) "Works from this $device" else "Doesn't work from this $device yet")
            }
            VSpace(10)
            // Which button shows: a disk password that is not ok, or any part that is not ok and
            // has no note, gets the fix button, which closes the sheet first. An ok disk password
            // gets Change, and an ok login gets "Make a new key". Any other part gets no button,
            // for example a part that is not ok but has a note.
            if (!a.ok && (a.key == "diskpw" || a.note == null)) {
                PillButton(
                    if (a.key == "diskpw") "Add the disk encryption password" else "Fix the keys",
                    if (a.key == "diskpw") LpIcons.lock else LpIcons.wrench,
                    {
                        detail = null
                        fix(a)
                    },
                    Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                )
            } else if (a.ok && a.key == "diskpw") {
                PillButton("Change", LpIcons.edit, {
                    detail = null
                    c.diskUnlock.openSave(s)
                }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            } else if (a.ok && a.key == "login") {
                PillButton("Make a new key", LpIcons.refresh, {
                    detail = null
                    busy = true
                    error = null
                    c.scope.launch {
                        // "Make a new key" uses the same busy/error pattern as a scan, so "Reading
                        // the logins…" shows while the new key is being made.
                        runCatching { c.keyRec.newLoginKey(s) }.onFailure { error = it.message }
                        busy = false
                    }
                }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }
        }
    }

    error?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    if (busy) NoteLine("Reading the logins…", Lp.cyan, LpIcons.clock)
    // The text changes with the count. Example: a count of 3 gives "3 keys can log in as admin and
    // aren't yours yet."
    if (unknownCount > 0) {
        NoteLine(
            if (unknownCount == 1) "1 key can log in as admin and isn't yours yet. Look at it in the list below."
            else "$unknownCount keys can log in as admin and aren't yours yet. Look at them in the list below.",
            Lp.amber, LpIcons.warn,
        )
    }

    // Manual keys made redundant by a device key, except an earlier key of this same server.
    val notNeeded = lines.filter { line ->
        line.role == KeyRole.NOT_NEEDED && line.rec?.let { KeyRoles.isEarlierServerKey(it, s) } != true
    }
    // Worked subtitles: 5 lines with 2 unknown give "5 keys · 2 need a yes"; 1 line with none
    // unknown gives "1 key · all yours".
    val subtitle = when {
        failed -> "Couldn't check"
        facts == null -> "Not checked yet"
        else -> (if (lines.size == 1) "1 key" else "${lines.size} keys") +
            (if (unknownCount == 0) " · all yours"
            else " · " + (if (unknownCount == 1) "1 needs" else "$unknownCount need") + " a yes")
    }

    LpCard(Modifier.bringIntoViewRequester(keysCard)) {
        CardTitle(LpIcons.key, "Keys that can log in", subtitle) {
            PillButton("Add a key", LpIcons.add, { adding = true }, Modifier, PillStyle.OUTLINED)
        }
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // spacedBy puts one rowGap after this spacer, so the spacer subtracts it and the total
            // gap below the title equals Dim.headerGap.
            Spacer(Modifier.height(Dim.headerGap - Spacing.rowGap))
            if (noKeyOfItsOwn) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .drawBehind {
                            // Draws a dashed outline (35% white, 8 px dash, 8 px gap, 1.5 dp wide)
                            // behind the block instead of giving it a filled background.
                            drawRoundRect(
                                Color.White.copy(alpha = 0.35f),
                                cornerRadius = CornerRadius(14.dp.toPx()),
                                style = Stroke(
                                    1.5.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)),
                                ),
                            )
                        }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The badge shows a phone icon on Android devices and a monitor icon on
                        // any other kind of device.
                        IconBadge(
                            if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
                            Lp.cyan, 40.dp,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(
                                "This ${here(c)}",
                                style = MaterialTheme.typography.bodyLarge.copy(
                                    color = Lp.strong,
                                    fontWeight = FontWeight.SemiBold,
                                ),
                            )
                            Text(
                                "No key of its own yet",
                                color = Lp.faint,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                    // working belongs to this block only and is separate from busy. Only this
                    // button shows "Working…" and is disabled while the key is given, and the
                    // "Reading the logins…" note does not appear.
                    var working by remember { mutableStateOf(false) }
                    PillButton(
                        if (working) "Working…" else "Give this ${here(c)} its own key",
                        LpIcons.key,
                        {
                            working = true
                            error = null
                            c.scope.launch {
                                runCatching { c.keyRec.giveOwnKey(s) }.onFailure { error = it.message }
                                working = false
                            }
                        },
                        Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                        enabled = !working,
                    )
                }
            }
            // notNeeded leaves out keys that KeyRoles.isEarlierServerKey says are earlier keys of
            // this same server. A line with no record stays in, because null != true.
            if (notNeeded.isNotEmpty()) {
                EntryBox(padded = false) {
                    Text("${notNeeded.size} not needed")
                    PillButton(
                        "Remove all ${notNeeded.size}", LpIcons.trash, { removingAll = true },
                        Modifier.fillMaxWidth(), PillStyle.DANGER,
                    )
                }
            }
            // Tapping a row opens the sheet that matches that key's role.
            lines.forEach { line -> KeyRowBox(line) { picked = line } }
            // The empty message needs a successful read, so an empty list before any read is not
            // reported as having no keys.
            if (lines.isEmpty() && facts != null && !failed) {
                EntryBox(padded = false) { Text("No keys can log in") }
            }
        }
    }

    if (adding) AddKeySheet(c, s) { adding = false }

    picked?.let { k ->
        // For this device's own key: what it can already do, as one sentence.
        val can = if (k.you) {
            // Takes the names of working parts other than the disk password. This calls
            // NeedsYou.access directly, without the keysLine check used for the card.
            val names = NeedsYou.access(c, s).filter { it.ok && it.key != "diskpw" }.map { it.name }
            if (names.isEmpty()) {
                "Nothing yet"
            } else {
                val head = names.dropLast(1).joinToString(", ")
                // Joins with commas and puts "and" before the last name. Example: ["a", "b", "c"]
                // gives "a, b and c", then the first letter is capitalized to "A, b and c". A
                // single name is used as it is.
                val joined = if (head.isEmpty()) names.last() else "$head and ${names.last()}"
                joined.replaceFirstChar { it.uppercase() }
            }
        } else {
            null
        }
        // The fingerprint button also shows the key's raw label, when the key has one.
        val fingerprint: @Composable RowScope.() -> Unit = {
            InfoButton("Fingerprint", k.fp + (k.rawLabel?.let { "\n\nLabel it came with: $it" } ?: ""))
        }
        // UNKNOWN keys can be adopted or removed, NOT_NEEDED keys can be removed or kept, and
        // every other role gets a sheet with details.
        when (k.role) {
            KeyRole.UNKNOWN -> LpSheet(
                "Unknown key", s.name, { picked = null }, actions = fingerprint, icon = LpIcons.key,
            ) {
                ButtonRow(listOf(
                    Btn("It's mine", LpIcons.check, PillStyle.PRIMARY, false) {
                        picked = null
                        // Closing picked and setting adopting swaps this sheet for the naming
                        // sheet in the same step.
                        adopting = k
                    },
                    Btn("Remove", LpIcons.trash, PillStyle.DANGER, false) {
                        picked = null
                        removing = k
                    },
                ))
            }
            KeyRole.NOT_NEEDED -> LpSheet(
                k.name, s.name, { picked = null }, actions = fingerprint, icon = LpIcons.key,
            ) {
                EntryBox(true) { Text("Not needed on ${s.name}") }
                ButtonRow(listOf(
                    Btn("Remove", LpIcons.trash, PillStyle.DANGER, false) {
                        // This Remove acts at once, without the confirm sheet that the other
                        // Remove buttons open through removing.
                        picked = null
                        busy = true
                        error = null
                        c.scope.launch {
                            runCatching { c.keyRec.remove(s, k.fp) }.onFailure { error = it.message }
                            busy = false
                        }
                    },
                    Btn("Keep", LpIcons.check, PillStyle.PRIMARY, false) {
                        picked = null
                        // keep is called directly, not inside a coroutine, so it does not touch
                        // busy or error.
                        c.keyRec.keep(k.fp)
                    },
                ))
            }
            else -> LpSheet(
                k.name,
                if (k.you) "This ${here(c)}'s key" else if (k.role == KeyRole.YOURS) "Your key" else "A key that can log in",
                { picked = null },
                actions = fingerprint,
                icon = k.icon,
            ) {
                can?.let { EntryBox(true) { Text(it) } }
                // first is true only for whichever box ends up at the top, and the summary box
                // counts as that box when it is shown.
                var first = can == null
                // listOfNotNull drops any fact the key lacks. "Added" uses addedAt when it is
                // positive, otherwise firstSeen when that is positive, and otherwise the row is
                // left out.
                listOfNotNull(
                    k.belongs?.let { "Belongs to" to it },
                    k.purpose?.let { "Used for" to it },
                    k.held?.let { "Where the private half is" to it },
                    (k.rec?.addedAt?.takeIf { it > 0 } ?: k.rec?.firstSeen?.takeIf { it > 0 })
                        ?.let { "Added" to KeyRoles.day(it) },
                ).forEach { (label, value) ->
                    EntryBox(first) {
                        Text(label, style = MaterialTheme.typography.labelSmall, color = Lp.faint)
                        Text(value)
                    }
                    first = false
                }
                // Expiry shows only for a positive timestamp, as a time measured against
                // c.p.now().
                k.rec?.expiresAt?.takeIf { it > 0 }?.let { at ->
                    EntryBox { Text("Expires " + Fmt.ago(at, c.p.now())) }
                }
                // The note, "Add a note" and "Change the name" all close this sheet and open the
                // same naming sheet through describing.
                if (k.editable) {
                    if (!k.rec?.note.isNullOrBlank()) {
                        EntryBox {
                            Text(k.rec?.note.orEmpty(), Modifier.clickable {
                                picked = null
                                describing = k
                            })
                        }
                    } else {
                        QuietAddRow("Add a note", {
                            picked = null
                            describing = k
                        }, Modifier.fillMaxWidth())
                    }
                    PillButton("Change the name", LpIcons.edit, {
                        picked = null
                        describing = k
                    }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                }
                // Each of the two buttons depends on its own flag, so a key can show one, both or
                // neither.
                if (k.replace || k.remove) {
                    if (k.replace) {
                        PillButton("Replace the server key", LpIcons.refresh, {
                            picked = null
                            busy = true
                            error = null
                            c.scope.launch {
                                // Replacing the server key shows "Reading the logins…" and reports
                                // failures the same way a scan does.
                                runCatching { c.keyRec.replaceServerKey(s) }.onFailure { error = it.message }
                                busy = false
                            }
                        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
                    }
                    if (k.remove) {
                        PillButton("Remove", LpIcons.trash, {
                            picked = null
                            removing = k
                        }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                    }
                }
            }
        }
    }

    adopting?.let { line ->
        val comment = line.rec?.comment.orEmpty().ifBlank { "" }
        val name = line.rec?.name?.takeIf { it.isNotBlank() } ?: comment
        val note = line.rec?.note.orEmpty()
        // The true argument tells the naming sheet it is adopting a key, while the describing
        // sheet below passes false.
        KeyNameSheet(c, line.fp, name, note, s.name, true) { adopting = null }
    }

    describing?.let { line ->
        val name = line.rec?.name?.takeIf { it.isNotBlank() } ?: line.name
        val note = line.rec?.note.orEmpty()
        // The last argument is true when the record has no name yet, so line.name is only a
        // fallback display name.
        KeyNameSheet(c, line.fp, name, note, s.name, false, line.rec?.name.isNullOrBlank()) { describing = null }
    }

    removing?.let { k ->
        LpSheet("Remove \"${k.name}\"?", "It can't log in any more", { removing = null }, icon = LpIcons.trash) {
            ButtonRow(listOf(
                Btn("Remove key", LpIcons.trash, PillStyle.DANGER, false) {
                    // The fingerprint is copied into a local before removing is cleared, and the
                    // coroutine uses that local.
                    val fp = k.fp
                    removing = null
                    busy = true
                    error = null
                    c.scope.launch {
                        runCatching { c.keyRec.remove(s, fp) }.onFailure { error = it.message }
                        busy = false
                    }
                },
                Btn("Cancel", LpIcons.x, PillStyle.PRIMARY, false) { removing = null },
            ))
        }
    }

    // The count shown comes from notNeeded when the screen is drawn. The confirm button calls
    // removeNotNeeded with only the server, so this list is not passed to it.
    if (removingAll) {
        LpSheet(
            "Remove ${notNeeded.size} not needed?", "They can't log in any more", { removingAll = false },
            icon = LpIcons.trash,
        ) {
            Facts(
                "Each of these is a manual key from a device that already has its own " + Brand.name +
                    " key on " + s.name + ". Those devices keep getting in.",
                LpIcons.key,
            )
            ButtonRow(listOf(
                Btn("Remove all ${notNeeded.size}", LpIcons.trash, PillStyle.DANGER, false) {
                    removingAll = false
                    busy = true
                    error = null
                    c.scope.launch {
                        runCatching { c.keyRec.removeNotNeeded(s) }.onFailure { error = it.message }
                        busy = false
                    }
                },
                Btn("Cancel", LpIcons.x, PillStyle.PRIMARY, false) { removingAll = false },
            ))
        }
    }
}

/** Reports the size of the [name]d control to [TileProbe] whenever it changes. */
internal fun Modifier.accessProbe(name: String): Modifier =
  onSizeChanged { s -> TileProbe.seen("access:$name", s.width, s.height) }

/** True when one of [r]'s places belongs to this device ("pc:<this-device>:..."). */
fun onThisPc(c: Controller, r: KeyRecord?): Boolean {
  // The colon after the device id means an id that is the start of a longer one does not match.
  // Example: id "ab" does not match "pc:abc:x". A null record gives false.
  return r != null && r.places.any { it.startsWith("pc:${c.enroll.deviceId()}:") }
}
