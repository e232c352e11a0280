/*
 * Builds the view of a server's SSH sign-in keys and the Compose screens around them. linesOf
 * turns every fingerprint recorded for the server into a KeyLine by testing the cases in a fixed
 * order: this device's own key, the server's shared key, the disk-unlock key, an enrolled device,
 * a device known by its key, and then the role from keyRec. sshKeyView and keysLine summarise that
 * state for the server's row, and KeyRowBox and KeyMark draw the lines. KeyNameSheet and
 * AddKeySheet write changes back through keyRec, the secret store and the users helper;
 * AddKeySheet reports each result as a nullable error string. MoreSettingsCard and AccessList draw
 * settings and access rows, and each row opens its sheet or fix action by a string key.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.ssh.SshKeys
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyOrigins
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.bank.KeyRoles
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import java.util.TimeZone
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.health.SudoGrant
import org.zalvotix.admin.health.SudoGrantState
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.plural
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.height

/**
 * Detail text for a key of role YOURS that has no note and no expiry but for which onThisPc holds.
 */
const val THIS_PC_LABEL = "On this PC · added by you"

/** “computer” or “phone”, for the device this app runs on. */
fun here(c: Controller): String = if (c.p.device.kind == "android") "phone" else "computer"

/** The server's sign-in keys as shown on its row: whether to offer adding this device's key,
 *  plus the names of the keys found on the server. */
fun sshKeyView(c: Controller, s: Server): SshKeyView {
    // linesOf returns an empty list while the server's key facts are unknown. In that case `you`
    // is false and the view gets no names.
    val keys = linesOf(c, s)
    // True when any line found on the server is marked as this device's own key.
    val you = keys.any { it.you }
    // Offer a key only when this device can use SSH, the server's keys are known (or could not be
    // read), this device has no key there yet and it is neither enrolled nor a paired member.
    val ok = c.p.device.canRunSsh &&
        (c.settings.keyFacts[s.id] != null || readFailed(c, s)) &&
        !you &&
        !c.enroll.enrolledOn(s) &&
        s.paired?.isMember != true
    // Example: the device can run SSH, the server's keys were read, none of them is this device's,
    // and the server is neither enrolled nor a paired member. Then ok is true and the view lists
    // every key's name, in linesOf's order.
    return SshKeyView(ok, keys.map { it.name })
}

/** True when the server's keys are unknown and the last SSH check did not succeed. */
fun readFailed(c: Controller, s: Server): Boolean {
    // Only unknown key facts can count as a failed read; once facts exist, the SSH mode no longer
    // matters here.
    if (c.settings.keyFacts[s.id] == null) {
        val mode = c.sshMode[s.id]
        // A server that was never checked has no mode, so it is not a failure. Any recorded mode
        // other than OK is one.
        if (mode != null && mode != SshMode.OK) {
            // Example: no key facts and a recorded mode that is not OK gives true. No facts and no
            // recorded mode gives false.
            return true
        }
    }
    return false
}

/** One line telling which ways in this device has ("<name> ✓/✗"), or null when there is nothing to say. */
fun keysLine(c: Controller, s: Server): String? {
    // The line is left out only when all three ways in are absent: no pairing, no working SSH and
    // no shared server key.
    val paired = s.paired
    val ok = c.sshMode[s.id] == SshMode.OK
    if (paired == null && !ok && s.keyFp == null) {
        return null
    }
    // Each part becomes its name and a tick or cross, plus its note in brackets. For example,
    // parts A (ok) and B (not ok, note "n") give "This phone: A ✓ · B ✗ (n)" on an android device.
    val parts = NeedsYou.access(c, s).map { part ->
        "${part.name} ${if (part.ok) "✓" else "✗"}${part.note?.let { " ($it)" } ?: ""}"
    }
    return "This ${here(c)}: " + parts.joinToString(" · ")
}

/** A line for every key found on the server, saying whose it is, what it is for and where it is kept.
 *  Empty when the server's keys are unknown. */
internal fun linesOf(c: Controller, s: Server): List<KeyLine> {
    // Unknown facts yield no lines. sshKeyView relies on this when it decides whether this device
    // already has a key on the server.
    val facts = c.settings.keyFacts[s.id] ?: return emptyList()
    // Saved key records looked up by fingerprint. If two records share a fingerprint, associateBy
    // keeps the last one.
    val map = c.settings.keys.associateBy { it.fp }
    // A blank fingerprint on this device's enrollment is treated as absent, so the first branch
    // below cannot match through it.
    val sshFp = c.enroll.me()?.sshFp?.takeUnless { it.isBlank() }
    val roles = c.keyRec.roles(s)
    // The current time, used only to word how long a temporary key has left.
    val now = c.p.now().toLong()
    // Fingerprints from all groups in the key facts are merged and deduplicated, so a key listed
    // under several groups gives one line. The order follows each key's first appearance.
    val lines = facts.keys.values.flatten().distinct().map { fp ->
        val rec = map[fp]
        // A fingerprint with no known role falls through to the UNKNOWN branch at the end.
        val of = roles[fp] ?: KeyRoleOf(KeyRole.UNKNOWN)
        val enrolled = c.settings.enrolled.firstOrNull { it.sshFp == fp }
        val chip = "Yours" to Lp.green
        val name = rec?.name?.takeUnless { it.isBlank() }
        val note = rec?.note?.takeUnless { it.isBlank() }
        val thisHere = "This ${here(c)}"
        val known = c.deviceKeys.of(fp)
        // The first matching case wins. For example, a fingerprint that is both this device's key
        // and the server's keyFp is shown only as this device's key.
        when {
            // This device's own key.
            fp == sshFp -> KeyLine(
                fp, if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
                name ?: thisHere, true, note ?: "On this ${here(c)}", false, false, false,
                tag = null, rec = rec, belongs = thisHere,
                purpose = "Signing in to ${s.name} from here", held = thisHere,
            )
            // The server's shared key.
            fp == s.keyFp -> KeyLine(
                fp, LpIcons.shield, name ?: "Server Key", false, note ?: "Shared · In LibreVault",
                true, false, false,
                rec = rec, belongs = "All your devices",
                purpose = "Signing in to ${s.name} from any of your devices", held = "LibreVault",
            )
            // The key that unlocks the encrypted disk at boot.
            fp == s.unlockKeyFp -> KeyLine(
                fp, LpIcons.unlock, name ?: "Disk-Unlock Key", false, note ?: "Opens the disk at start-up",
                false, false, false,
                rec = rec, belongs = "All your devices",
                purpose = "Opening the encrypted disk at start-up", held = "LibreVault",
            )
            // Another of your enrolled devices.
            enrolled != null -> {
                // The phone icon is used when the enrolled platform mentions "android" or "phone"
                // in any letter case; every other platform gets the monitor icon.
                val icon = if (!enrolled.platform.contains("android", ignoreCase = true) &&
                    !enrolled.platform.contains("phone", ignoreCase = true)
                ) LpIcons.monitor else LpIcons.phone
                KeyLine(
                    fp, icon, name ?: enrolled.name, false,
                    note ?: "Its own ${Brand.name} key · In LibreVault", false, true, false,
                    tag = chip, rec = rec, device = enrolled.name, belongs = enrolled.name,
                    purpose = "Signing in to ${s.name} from ${enrolled.name}", held = enrolled.name,
                )
            }
            // A device known from its key.
            known != null -> {
                // The known key's source picks the wording of its detail. Any source other than
                // the two named ones is described as this app's own key.
                val how = when (known.source) {
                    "backup" -> "paired with an invite"
                    "zalvotix" -> "its own ${Brand.name} key"
                    else -> "this app's own key"
                }
                // Here the device name, not a platform, decides the icon, with the same
                // case-insensitive test as above.
                val icon = if (!known.name.contains("phone", ignoreCase = true) &&
                    !known.name.contains("android", ignoreCase = true)
                ) LpIcons.monitor else LpIcons.phone
                KeyLine(
                    fp, icon, name ?: known.name, false, note ?: "${known.who} · $how", false, true, false,
                    tag = if (known.owner) chip else null, rec = rec, device = known.name,
                    belongs = "${known.name} · ${known.who}",
                    purpose = "Signing in to ${s.name} from ${known.name}",
                    held = "On ${known.name}",
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            // Keys of role OWN get their origin from the record's comment. A missing comment is
            // passed as an empty string.
            of.role == KeyRole.OWN -> {
                val origin = KeyOrigins.of(rec?.comment ?: "", s, c.servers.toList(), c.settings.enrolled)
                // The title falls back in order: the user's name, the origin's title, the device
                // from the role with the brand appended, and finally the fixed unknown title.
                val title = name
                    ?: origin?.title
                    ?: of.device?.let { "$it (${Brand.name})" }
                    ?: KeyOrigins.UNKNOWN_TITLE
                val purpose = origin?.purpose ?: "Logging in to ${s.name}"
                val server = origin?.server
                val device = origin?.device
                // Where the key is held. A key whose origin server is this same server counts as
                // held in the vault, another server counts as held on that server, and a device
                // origin counts as held on that device.
                val storedIn = when {
                    origin == null -> "Unknown"
                    server != null && server.id == s.id -> "LibreVault"
                    server != null -> "On ${server.name}"
                    device != null -> "On ${device.name}"
                    else -> "Unknown"
                }
                // Whom the key belongs to falls back from the origin to the role's device, then to
                // a fixed phrase.
                val belongsTo = origin?.belongsTo
                    ?: of.device
                    ?: "An install ${Brand.name} doesn't know"
                KeyLine(
                    fp, LpIcons.shield, title, false, note ?: purpose, false, true, false,
                    tag = null, rec = rec, belongs = belongsTo, purpose = purpose, held = storedIn,
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            // Keys of role NOT_NEEDED are titled and explained as an old server key when of.old is
            // set. Otherwise they say which device already has its own key here.
            of.role == KeyRole.NOT_NEEDED -> KeyLine(
                fp, LpIcons.key, if (of.old) "Old Server Key" else KeyRoles.displayName(rec, of), false,
                if (of.old) "Old: removes itself"
                else "Not needed: ${of.device ?: "that device"} already has a ${Brand.name} key here",
                false, true, false,
                role = KeyRole.NOT_NEEDED, rec = rec, device = of.device,
                rawLabel = rec?.comment?.takeUnless { it.isBlank() },
            )
            of.role == KeyRole.YOURS -> {
                // Only a positive expiry time marks a key as temporary; zero or a missing value
                // means it has none.
                val expiresAt = rec?.expiresAt?.takeIf { it > 0 }
                // The detail takes the first that applies: the user's note, the temporary wording,
                // the on-this-PC label, "Named by you" with the day it was added, the holding
                // device, and otherwise "Yours".
                val detail = note ?: if (expiresAt != null) {
                    KeyRoles.tempWords(expiresAt, now)
                } else if (onThisPc(c, rec)) {
                    THIS_PC_LABEL
                } else if (rec != null && !rec.name.isNullOrBlank()) {
                    // The added day is appended only when addedAt is positive. For example, a
                    // record with a name but addedAt 0 reads just "Named by you".
                    val added = rec.addedAt.takeIf { it > 0 }?.let { " · added ${KeyRoles.day(it)}" } ?: ""
                    "Named by you$added"
                } else {
                    of.device?.let { "On $it" } ?: "Yours"
                }
                KeyLine(
                    fp, LpIcons.key, KeyRoles.displayName(rec, of), false, detail, false, true, false,
                    role = KeyRole.YOURS,
                    tag = if (expiresAt != null) "Temporary" to Lp.green else chip,
                    rec = rec, device = of.device, belongs = of.device ?: "You",
                    purpose = rec?.purpose?.takeUnless { it.isBlank() } ?: "Logging in to ${s.name}",
                    held = of.device?.let { "On $it" } ?: "Unknown",
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            else -> {
                // Any other key is treated as unverified. Its comment, if any, becomes its title.
                val comment = rec?.comment
                val title = comment?.takeUnless { it.isBlank() } ?: "Unknown key"
                // A comment with the backup-app prefix is explained as a device key that is no
                // longer listed. The wording depends on whether this server is a backup server.
                val why = if (comment != null && comment.startsWith("librebackup-app:")) {
                    if (c.backupServers.isBackupServer(s)) "A device key the Backup Server no longer lists"
                    else "A device key none of your servers list"
                } else {
                    "Can log in as admin"
                }
                // The first-seen day is appended only when firstSeen is positive.
                val seen = rec?.firstSeen?.takeIf { it > 0 }?.let { " · first seen ${KeyRoles.day(it)}" } ?: ""
                KeyLine(
                    fp, LpIcons.help, title, false, why + seen, false, true, true,
                    role = KeyRole.UNKNOWN, rec = rec,
                )
            }
        }
    }
    // Keys put there by LibreAccess say so instead of their own detail.
    return lines.map { line ->
        if (KeyOrigins.addedByLibreAccess(line.rec?.comment) || KeyOrigins.addedByLibreAccess(line.rawLabel)) {
            // Keys that KeyOrigins reports as added by that tool, judged by either the record
            // comment or the raw label, keep their line but get a fixed detail in place of the one
            // chosen above.
            line.withLine("Added by LibreAccess")
        } else {
            line
        }
    }
}

// Leading badge of a key row: amber alert for unverified keys, muted icon for
// unneeded keys, a green check for all others.
@Composable
fun KeyMark(role: KeyRole, vector: ImageVector) {
    // UNKNOWN and NOT_NEEDED get their own badges. Every other role, including OWN and YOURS, gets
    // the green check.
    when (role) {
        KeyRole.UNKNOWN -> IconBadge(LpIcons.alert, Lp.Amber, 40.dp)
        KeyRole.NOT_NEEDED -> IconBadge(vector, Lp.Muted, 40.dp)
        else -> Box(Modifier.size(40.dp).clip(CircleShape).background(Lp.Green), contentAlignment = Alignment.Center) { Icon(LpIcons.check, "Fine", Modifier.size(22.dp), tint = Color.White) }
    }
}

// Unneeded keys are drawn faded; the whole row opens the key.
@Composable
internal fun KeyRowBox(line: KeyLine, function: () -> Unit) {
    // The whole row is one button labelled with the key's name. Only NOT_NEEDED keys are dimmed,
    // to 60% opacity.
    EntryBox(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (line.role == KeyRole.NOT_NEEDED) 0.6f else 1f)
            .clickable(onClickLabel = "Open ${line.name}", role = Role.Button, onClick = function),
        compact = false
    ) {
        RowLayout(
            false,
            true,
            { KeyMark(line.role, line.icon) },
            { Column { Text(line.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium); Row { line.tag?.let { (t, tint) -> Tag(t, tint) }; Text("  " + line.line, color = Lp.Muted, fontSize = 12.sp) } } },
            { }
        )
    }
}

/**
 * Sheet that names and notes a key. With adopt it also takes the key on as the user's and can give
 * it a lifetime in days; without adopt it only updates the description.
 */
@Composable
fun KeyNameSheet(
    c: Controller,
    fp: String,
    startName: String,
    startNote: String,
    serverName: String,
    adopt: Boolean,
    autoName: Boolean = false,
    close: () -> Unit,
) {
    // These fields are remembered without keys. They start from startName and startNote when the
    // sheet first composes and keep their edits across recompositions.
    var name by remember { mutableStateOf(startName) }
    var note by remember { mutableStateOf(startNote) }
    var temporary by remember { mutableStateOf(false) }
    // The default lifetime of a temporary key is seven days; it is used only when the switch is
    // on.
    var days by remember { mutableStateOf(7) }

    LpSheet(
        if (adopt) "Name this key" else "Name and note",
        serverName,
        close,
        icon = LpIcons.Key,
    ) {
        // The name is cut to 60 characters as it is typed, and the note below is cut to 160.
        LpField(
            "What is it?",
            name,
            { name = it.take(60) },
            placeholder = "e.g. Claude's access on my PC",
            icon = LpIcons.Edit,
        )
        LpField(
            "Note (optional)",
            note,
            { note = it.take(160) },
            placeholder = "What it is for",
            icon = LpIcons.Notes,
        )
        if (adopt) {
            PageCard(LpIcons.Clock, "How long") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Temporary", Modifier.weight(1f))
                    Switch(checked = temporary, onCheckedChange = { temporary = it })
                }
                if (temporary) {
                    // Only digits are kept. For example, "1a4" becomes 14. Input with no digits,
                    // or too many digits to fit an Int, leaves the previous value unchanged.
                    LpField("Days", days.toString(), { v -> v.filter(Char::isDigit).toIntOrNull()?.let { days = it } })
                }
            }
        }
        // Save is enabled only while the name is not blank.
        PillButton(
            "Save",
            LpIcons.Check,
            {
                if (adopt) {
                    // Zero days is sent when the key is not temporary.
                    c.keyRec.adopt(fp, name.ifBlank { "My key" }, note, if (temporary) days else 0)
                } else {
                    // An untouched auto-generated name is sent as empty so the automatic name is kept.
                    c.keyRec.describe(
                        fp,
                        if (autoName && name.trim() == startName) "" else name.ifBlank { startName },
                        note,
                    )
                }
                // The sheet closes right after the call, without waiting on its outcome.
                close()
            },
            Modifier.fillMaxWidth(),
            PillStyle.POSITIVE,
            name.isNotBlank(),
        )
        Fact("Saved, so the app knows it", LpIcons.Shield)
    }
}

/**
 * Wraps non-compact entry content in a card.
 */
@Composable
private fun EntryBoxCard(content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        EntryBox(compact = false, content = content)
    }
}

/**
 * Makes a new key called [name], hands its private half to LibreVault and puts its public half on
 * [server] for its SSH login, then reports back through [done]: null when it went on.
 */
private suspend fun createKey(controller: Controller, server: Server, name: String, done: (String?) -> Unit) {
    // Stops before generating anything when the secret store is unavailable, and reports the
    // store's status line instead.
    if (!controller.secretsAvailable) return done(LibreVaultNeeded.line(controller.secrets.status))
    // Key generation runs on the io context so the caller's thread is not held during it. The name
    // is trimmed first.
    val key = withContext(controller.p.io) { SshKeys.generate(controller.p.crypto, name.trim()) }
    // The fingerprint is taken from the blob part of the public line. An unreadable line ends
    // here, with nothing saved.
    val blob = SshKeys.blobOf(key.publicLine)?.second ?: return done("Couldn't read the new key.")
    val fp = SshKeys.fingerprint(controller.p.crypto, blob)
    // Kept under the server and the key's fingerprint, apart from the server's own held key.
    if (!controller.secrets.save(SecretKind.SSH_KEY, "${server.id}:$fp", key.privatePem)) {
        return done(LibreVaultNeeded.line(controller.secrets.status))
    }
    // Bumped only after a successful save, so anything that reads this counter can see that the
    // stored secrets changed.
    controller.secretsRev++
    done(controller.users.addKey(server, server.sshUser, key.publicLine, "Made"))
}

/** Puts a pasted public key on [server] for its SSH login, then reports back through [done]: null when it went on. */
private suspend fun addPublicKey(controller: Controller, server: Server, text: String, done: (String?) -> Unit) {
    // The pasted text goes to the server's SSH user as typed, labelled "Pasted". Whatever addKey
    // returns is passed on as the result.
    done(controller.users.addKey(server, server.sshUser, text, "Pasted"))
}

/** Sheet for adding an SSH key to a server: make a new key or paste a public one. */
@Composable
internal fun AddKeySheet(controller: Controller, server: Server, done: () -> Unit) {
    // The page is "pick", "make" or anything else, and anything else shows the paste form.
    var page by remember { mutableStateOf("pick") }
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // A null result closes the sheet; anything else is shown as an error.
    val onDone = remember(done) { { err: String? ->
        busy = false
        // Busy is cleared for either outcome. An error keeps the sheet open on the same page so it
        // can be retried.
        if (err == null) done() else error = err
    } }
    val facts = controller.settings.keyFacts[server.id]
    val chosen = facts?.keys?.values?.flatten()?.toSet() ?: emptySet()

    // Back appears only off the pick page. It returns there and clears any shown error.
    LpSheet("Add a key", null, onClose = done,
        onBack = if (page != "pick") ({ page = "pick"; error = null }) else null, icon = LpIcons.Plus) {
        when (page) {
            "pick" -> {
                AddRow(LpIcons.Key, "Make a new key", "Handed to LibreVault") { page = "make" }
                AddRow(LpIcons.Notes, "Paste a public key", "From another computer") { page = "paste" }
            }
            "make" -> {
                LpField("What is it for?", name, { name = it }, placeholder = "e.g. Laptop", leading = LpIcons.Edit)
                error?.let { NoteLine(it, Lp.Red, LpIcons.Warn) }
                // Busy is set and the old error cleared before the coroutine starts. onDone then
                // resets busy when createKey reports back.
                PillButton(
                    if (busy) "Making…" else "Make the key", LpIcons.Key,
                    { busy = true; error = null; controller.scope.launch { createKey(controller, server, name, onDone) } },
                    Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                    enabled = name.isNotBlank(), busy = busy,
                )
            }
            else -> {
                LpField("Public key", text, { text = it }, placeholder = "ssh-ed25519 AAAA… name",
                    leading = LpIcons.Notes, singleLine = false, minLines = 3)
                error?.let { NoteLine(it, Lp.Red, LpIcons.Warn) }
                // Same flow as making a key, but the pasted text is sent through addPublicKey.
                PillButton(
                    if (busy) "Adding…" else "Add the key", LpIcons.Plus,
                    { busy = true; error = null; controller.scope.launch { addPublicKey(controller, server, text, onDone) } },
                    Modifier.fillMaxWidth(), PillStyle.POSITIVE,
                    enabled = text.isNotBlank(), busy = busy,
                )
            }
        }
    }
}

/** A working SSH key the owner can use to manage the appliance. */
private data class SshKey(val name: String, val algorithm: String, val detail: String)

/** A spare key that is not yet in use. */
private data class SpareKey(val algorithm: String, val generated: String, val detail: String)

/** A freshly minted key pair, fingerprint included. */
private data class GeneratedKey(val name: String, val fingerprint: String)

private val sshKeys = listOf(
    SshKey(
        "id_ed25519",
        "Ed25519",
        "SHA256:nThbg6kXUpJWGl7E1IGOCspRomTxdCARLviKw6E5SY4",
    ),
    SshKey(
        "id_rsa",
        "RSA 4096",
        "SHA256:k4OmkJGt0qvNC1w6xEf25ycJQL9bzYchI4nBjGrP1UQ",
    ),
)

private val spareKeys = listOf(
    SpareKey("ECDSA nistp256", "for the spare security key, created 4 Mar 2026", "SHA256:Hiqqa8qz1Gghc6Jxqr9gHiSL38ugPnau8UATvdk2Wjs"),
    SpareKey("Ed25519", "for a backup laptop, created 12 Jul 2025", "SHA256:d/HDITPD7F+Eb426OgB0CROKlgxZaWlt0Lw7J9V+cO8"),
    SpareKey("RSA 3072", "old lab machine, created 2 Oct 2023", "SHA256:52VBZycYNmnbR0YMVEl88MKikSZK6KGSc+7FPp5oU3Q"),
)

private val disallowedValues = listOf("", "SHA256:xYz9-example-key")

/**
 * Tappable row of the add-key sheet: icon badge, title and subtitle of up to two lines each, and a
 * trailing arrow.
 */
@Composable
private fun AddRow(icon: ImageVector, title: String, line: String, onClick: () -> Unit) {
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onClick), compact = false) {
        RowLayout(
            false,
            true,
            { IconBadge(icon, Lp.cyan, 36.dp) },
            {
                Column {
                    Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                    Text(line, maxLines = 2, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                }
            },
        ) { Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), tint = Lp.cyan) }
    }
}

/**
 * Settings row that opens its task. `enabled` is passed straight to EntryBox as its first
 * argument.
 */
@Composable
private fun SettingLine(enabled: Boolean, icon: ImageVector, title: String, subtitle: String, tint: Color = Lp.cyan, onClick: () -> Unit) {
    EntryBox(enabled, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClickLabel = "Open $title", onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                Text(subtitle, maxLines = 2, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

/** Card of a server's less frequent settings. Each row opens its task in a sheet;
 *  the card is left out when no row applies. */
@Composable
fun MoreSettingsCard(c: Controller, s: Server) {
    // Which sheet is open: null = none.
    var sheet by remember(s.id) { mutableStateOf<String?>(null) }
    // The sudo state is loaded only while SSH is available. The effect reruns when the server
    // changes or SSH availability flips.
    val sudoHub = c.sudo
    // Load the sudo state once the server is reachable over SSH.
    LaunchedEffect(s.id, c.hasSsh(s)) { if (c.hasSsh(s)) sudoHub.load(s) }
    // Without SSH the state is null, which hides the admin-commands row.
    val sudo = if (c.hasSsh(s)) sudoHub.state(s) else null
    // The row is hidden when the account is root, and when the state is unknown with a reason
    // starting "ZalvoTix is not".
    val showSudo = c.hasSsh(s) && sudo != null && sudo != SudoGrantState.Root &&
        !(sudo is SudoGrantState.Unknown && sudo.why.startsWith("ZalvoTix is not"))
    // Offset of the local time zone from UTC, in milliseconds, at the current time. It is used to
    // word the sudo grant's time.
    val localOffset = TimeZone.getDefault().getOffset(c.p.now()).toLong()
    // Current SSH names; without a list, the SSH alias stands in.
    val names = s.sshNames.ifEmpty { listOfNotNull(s.sshAlias?.let { SshName(it, "yours") }) }
        .filter { !it.old }
    // Names that are marked old are dropped first. The row then needs both the names feature and
    // at least one name left.
    val showNames = c.sshNames.available && names.isNotEmpty()
    // The connection row shows when there is an SSH or unlock target, or VPN peers.
    val sshTarget = Commands.sshTarget(s, c.hosts)
    val unlockTarget = Commands.unlockTarget(s, c.hosts)
    // VPN peers from the server's last status. A missing status counts as no peers.
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    val showRemote = sshTarget != null || unlockTarget != null || peers.isNotEmpty()
    // Keys that are no longer active on this server.
    val removedKeys = c.users.history(s)
    // With no row to show, the whole card is skipped.
    if (!showSudo && !showNames && !showRemote && removedKeys.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.sliders, "More settings", "Admin password, names, connection, history")
        VSpace(10)
        // True for the first row only.
        var first = true
        // f() returns whether this is the first row shown and clears the flag. Each shown row
        // calls it exactly once, in display order.
        fun f() = first.also { first = false }
        if (showSudo) SettingLine(f(), LpIcons.lock, "Admin commands without a password",
            SudoGrant.line(sudo!!, c.p.now(), localOffset)) { sheet = "sudo" }
        if (showNames) SettingLine(f(), LpIcons.terminal, "SSH names",
            names.take(2).joinToString(", ") { it.name } + if (names.size > 2) " and ${names.size - 2} more" else "") { sheet = "names" }
        if (showRemote) {
            val isFirst = f()
            // The detail joins whichever parts exist. For example, no peers and an SSH target on
            // port 2222 that isPrivateAddress rejects give "port 2222". If nothing is known, the
            // row falls back to "SSH and disk unlock".
            val detail = listOfNotNull(
                if (peers.isNotEmpty()) "Private network" else sshTarget?.first?.takeIf { Commands.isPrivateAddress(it) }?.let { "Private network" },
                sshTarget?.let { "port ${it.second}" },
                peers.takeIf { it.isNotEmpty() }?.let { plural(it.size, "device") }).joinToString(" \u00b7 ")
            SettingLine(isFirst, LpIcons.terminal, "Connection", detail.ifBlank { "SSH and disk unlock" }) { sheet = "conn" }
        }
        // The row counts the key records that users.history returns for this server.
        if (removedKeys.isNotEmpty()) SettingLine(f(), LpIcons.clock, "No longer active", plural(removedKeys.size, "old key") + " removed") { sheet = "old" }
    }
    // Dismissing only closes the sheet.
    val close = { sheet = null }
    // Cards inside the sheets are drawn flat.
    CompositionLocalProvider(LocalFlatCards provides true) {
    // At most one sheet is open, chosen by the string set by the row that was tapped. Each sheet
    // closes by setting it back to null.
    when (sheet) {
        "sudo" -> LpSheet("Admin commands without a password", s.name, onClose = close, icon = LpIcons.lock) { AdminSudoCard(c, s) }
        "names" -> LpSheet("SSH names", s.name, onClose = close, icon = LpIcons.terminal) { SshNamesCard(c, s) }
        "conn" -> LpSheet("Connection", s.name, onClose = close, icon = LpIcons.terminal) { ConnectionCard(c, s) }
        "old" -> LpSheet("No longer active", s.name, onClose = close, icon = LpIcons.clock) { KeyHistoryCard(c, s) }
    }
    }
}

/**
 * Maps an access part's key to its title, explanation and icon. Any key not listed, such as the
 * disk password, gets the disk-password wording.
 */
fun accessLook(c: Controller, key: String): AccessLook = when (key) {
    "unlockkey" -> AccessLook("Reach the locked screen",
        "After a restart, gets this ${here(c)} to the disk's lock screen", LpIcons.unlock)
    "login" -> AccessLook("Sign in", "Lets this ${here(c)} log in to the server", LpIcons.user)
    "root" -> AccessLook("Admin (root)", "Lets it fix and update things as the admin", LpIcons.wrench)
    else -> AccessLook("Disk encryption password",
        "Unlocks the disk there, so the server can start", LpIcons.key)
}

@Composable
fun AccessList(
    c: Controller, s: Server, parts: List<AccessPart>,
    allReady: Boolean, fix: (AccessPart) -> Unit, open: (AccessPart) -> Unit,
) {
    // An empty list draws nothing, not even the progress bar.
    if (parts.isEmpty()) return
    // Segmented progress, one segment per part.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // One equal-width segment per part: green when ready, faint when its state is still
        // unknown, amber when known but not ready.
        parts.forEach { p ->
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (p.ok) Lp.green
                        else if (!p.known) Lp.faint.copy(alpha = 0.25f)
                        else Lp.amber.copy(alpha = 0.35f)
                    )
            )
        }
    }
    parts.forEach { p ->
        val look = accessLook(c, p.key)
        // Same three-way colour rule as the segments, applied to the row.
        val tint = when {
            p.ok -> Lp.green
            !p.known -> Lp.faint
            else -> Lp.amber
        }
        // Tapping anywhere on the row opens the part. The Fix or Add button is a separate action.
        EntryBox(false, modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .accessProbe(look.title)
            .clickable(onClickLabel = "Open ${look.title}",
                role = Role.Button) { open(p) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge is amber only for a known, unready part; unknown and ready parts use
                // cyan.
                IconBadge(look.icon, if (!p.ok && p.known) Lp.amber else Lp.cyan, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(look.title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold))
                    Text(look.why, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // The status line is chosen in order: still checking, not ready with its note
                    // or a default, and, for a ready part, where its secret is kept, shown only
                    // while not every part is ready.
                    when {
                        !p.ok && !p.known -> Text(
                            if (p.key == "diskpw") "Waiting for LibreVault…" else "Checking…",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall
                        )
                        // The note's first character is capitalised. Without a note, the disk
                        // password and other parts get different default text.
                        !p.ok -> Text(
                            p.note?.let { it.replaceFirstChar { c -> c.uppercase() } }
                                ?: if (p.key == "diskpw") "Not in LibreVault yet" else "Not set up yet",
                            color = Lp.amber,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                        !allReady -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(LpIcons.lock, null, Modifier.size(12.dp), tint = Lp.faint)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                if (p.key == "diskpw") "In LibreVault" else "Key in your vault",
                                color = Lp.faint, style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                when {
                    // A ready part shows a check mark. A known, unready part shows a button only
                    // for the disk password or when it has no note, and nothing otherwise.
                    p.ok -> Box(
                        Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Lp.green),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(LpIcons.check, "Ready", Modifier.size(16.dp), tint = Color.White)
                    }
                    // A button only for a disk password, or for a part without a note.
                    p.known && (p.key == "diskpw" || p.note == null) -> {
                        Spacer(Modifier.width(8.dp))
                        // The disk password gets "Add" and every other part gets "Fix". Both call
                        // fix with the part.
                        PillButton(
                            if (p.key == "diskpw") "Add" else "Fix",
                            if (p.key == "diskpw") LpIcons.plus else LpIcons.wrench,
                            { fix(p) }, Modifier, style = PillStyle.PRIMARY, inverted = true
                        )
                    }
                }
            }
        }
    }
}
