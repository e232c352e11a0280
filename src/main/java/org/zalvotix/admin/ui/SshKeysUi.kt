package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyOrigins
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.bank.KeyRoles
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode

const val THIS_PC_LABEL = "On this PC · added by you"

/** “computer” or “phone”, for the device this app runs on. */
fun here(c: Controller): String = if (c.p.device.kind == "android") "phone" else "computer"

/** The server's sign-in keys as shown on its row: whether to offer adding this device's key,
 *  plus the names of the keys found on the server. */
fun sshKeyView(c: Controller, s: Server): SshKeyView {
    val keys = linesOf(c, s)
    // Only the branch for this device's own key sets the fourth flag, so this is true only when
    // the server's keys are known and this device's key is among them.
    val you = keys.any { it.you }
    // Offer a key only when this device can use SSH, the server's keys are known (or could not be
    // read), this device has no key there yet and it is neither enrolled nor a paired member.
    val ok = c.p.device.canRunSsh &&
        (c.settings.keyFacts[s.id] != null || readFailed(c, s)) &&
        !you &&
        !c.enroll.enrolledOn(s) &&
        s.paired?.isMember != true
    return SshKeyView(ok, keys.map { it.name })
}

/** True when the server's keys are unknown and the last SSH check did not succeed. */
fun readFailed(c: Controller, s: Server): Boolean {
    // Known key facts always win: once the keys have been read, a failed SSH check no longer
    // counts as a read failure. No check yet (null mode) is not a failure either.
    if (c.settings.keyFacts[s.id] == null) {
        val mode = c.sshMode[s.id]
        if (mode != null && mode != SshMode.OK) {
            return true
        }
    }
    return false
}

/** One line telling which ways in this device has ("<name> ✓/✗"), or null when there is nothing to say. */
fun keysLine(c: Controller, s: Server): String? {
    val paired = s.paired
    val ok = c.sshMode[s.id] == SshMode.OK
    // Nothing is said only when there is no pairing, SSH is not OK and there is no server key. Any
    // one of these is enough to show the line.
    if (paired == null && !ok && s.keyFp == null) {
        return null
    }
    val parts = NeedsYou.access(c, s).map { part ->
        "${part.name} ${if (part.ok) "✓" else "✗"}${part.note?.let { " ($it)" } ?: ""}"
    }
    return "This ${here(c)}: " + parts.joinToString(" · ")
}

/** A line for every key found on the server, saying whose it is, what it is for and where it is kept.
 *  Empty when the server's keys are unknown. */
private fun linesOf(c: Controller, s: Server): List<KeyLine> {
    val facts = c.settings.keyFacts[s.id] ?: return emptyList()
    val map = c.settings.keys.associateBy { it.fp }
    // A blank fingerprint counts as none, so it can never match a server key as this device's own.
    val sshFp = c.enroll.me()?.sshFp?.takeUnless { it.isBlank() }
    val roles = c.keyRec.roles(s)
    val now = c.p.now().toLong()
    // A fingerprint can be listed under more than one entry of the server's keys, so duplicates
    // are dropped to give one line per key, kept in first-seen order.
    val lines = facts.keys.values.flatten().distinct().map { fp ->
        val rec = map[fp]
        val of = roles[fp] ?: KeyRoleOf(KeyRole.UNKNOWN)
        val enrolled = c.settings.enrolled.firstOrNull { it.sshFp == fp }
        val chip = "Yours" to Lp.green
        val name = rec?.name?.takeUnless { it.isBlank() }
        val note = rec?.note?.takeUnless { it.isBlank() }
        val thisHere = "This ${here(c)}"
        val known = c.deviceKeys.of(fp)
        // Branches are tried in order and the first match wins. A key that is both this device's
        // key and the server's key shows as this device's key, and known roles only count when no
        // device claims the key.
        when {
            // This device's own key.
            fp == sshFp -> KeyLine(
                fp, if (c.p.device.kind == "android") LpIcons.phone else LpIcons.monitor,
                name ?: thisHere, true, note ?: "On this ${here(c)}", false, false, false,
                chip = null, rec = rec, belongsTo = thisHere,
                purpose = "Signing in to ${s.name} from here", storedIn = thisHere,
            )
            // The server's shared key.
            fp == s.keyFp -> KeyLine(
                fp, LpIcons.shield, name ?: "Server Key", false, note ?: "Shared · In LibreVault",
                true, false, false,
                rec = rec, belongsTo = "All your devices",
                purpose = "Signing in to ${s.name} from any of your devices", storedIn = "LibreVault",
            )
            // The key that unlocks the encrypted disk at boot.
            fp == s.unlockKeyFp -> KeyLine(
                fp, LpIcons.unlock, name ?: "Disk-Unlock Key", false, note ?: "Opens the disk at start-up",
                false, false, false,
                rec = rec, belongsTo = "All your devices",
                purpose = "Opening the encrypted disk at start-up", storedIn = "LibreVault",
            )
            // Another of your enrolled devices.
            enrolled != null -> {
                // The icon comes from the enrolled platform here but from the device name in the
                // next branch. Anything not mentioning android or phone gets the monitor icon.
                val icon = if (!enrolled.platform.contains("android", ignoreCase = true) &&
                    !enrolled.platform.contains("phone", ignoreCase = true)
                ) LpIcons.monitor else LpIcons.phone
                KeyLine(
                    fp, icon, name ?: enrolled.name, false,
                    note ?: "Its own ${Brand.name} key · In LibreVault", false, true, false,
                    chip = chip, rec = rec, device = enrolled.name, belongsTo = enrolled.name,
                    purpose = "Signing in to ${s.name} from ${enrolled.name}", storedIn = enrolled.name,
                )
            }
            // A device known from its key.
            known != null -> {
                // Any source other than the two listed, including a missing one, reads as this
                // app's own key.
                val how = when (known.source) {
                    "backup" -> "paired with an invite"
                    "zalvotix" -> "its own ${Brand.name} key"
                    else -> "this app's own key"
                }
                val icon = if (!known.name.contains("phone", ignoreCase = true) &&
                    !known.name.contains("android", ignoreCase = true)
                ) LpIcons.monitor else LpIcons.phone
                KeyLine(
                    fp, icon, name ?: known.name, false, note ?: "${known.who} · $how", false, true, false,
                    chip = if (known.owner) chip else null, rec = rec, device = known.name,
                    belongsTo = "${known.name} · ${known.who}",
                    purpose = "Signing in to ${s.name} from ${known.name}",
                    storedIn = "On ${known.name}",
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            of.role == KeyRole.OWN -> {
                val origin = KeyOrigins.of(rec?.comment ?: "", s, c.servers.toList(), c.settings.enrolled)
                val title = name
                    ?: origin?.title
                    ?: of.device?.let { "$it (${Brand.name})" }
                    ?: KeyOrigins.UNKNOWN_TITLE
                val purpose = origin?.purpose ?: "Logging in to ${s.name}"
                val server = origin?.server
                val device = origin?.device
                // A key whose origin is this same server is kept in LibreVault. One from another
                // server or a device is kept there instead.
                val storedIn = when {
                    origin == null -> "Unknown"
                    server != null && server.id == s.id -> "LibreVault"
                    server != null -> "On ${server.name}"
                    device != null -> "On ${device.name}"
                    else -> "Unknown"
                }
                val belongsTo = origin?.belongsTo
                    ?: of.device
                    ?: "An install ${Brand.name} doesn't know"
                KeyLine(
                    fp, LpIcons.shield, title, false, note ?: purpose, false, true, false,
                    chip = null, rec = rec, belongsTo = belongsTo, purpose = purpose, storedIn = storedIn,
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            of.role == KeyRole.NOT_NEEDED -> KeyLine(
                fp, LpIcons.key, if (of.old) "Old Server Key" else KeyRoles.displayName(rec, of), false,
                if (of.old) "Old: removes itself"
                else "Not needed: ${of.device ?: "that device"} already has a ${Brand.name} key here",
                false, true, false,
                role = KeyRole.NOT_NEEDED, rec = rec, device = of.device,
                rawLabel = rec?.comment?.takeUnless { it.isBlank() },
            )
            of.role == KeyRole.YOURS -> {
                // An expiry of zero or less means the key is not temporary.
                val expiresAt = rec?.expiresAt?.takeIf { it > 0 }
                // A user note always wins. After that the order is: temporary, added on this PC,
                // named by you, then the device.
                val detail = note ?: if (expiresAt != null) {
                    KeyRoles.tempWords(expiresAt, now)
                } else if (onThisPc(c, rec)) {
                    THIS_PC_LABEL
                } else if (rec != null && !rec.name.isNullOrBlank()) {
                    // With an added time of zero, the line shows "Named by you" with no date.
                    val added = rec.addedAt.takeIf { it > 0 }?.let { " · added ${KeyRoles.day(it)}" } ?: ""
                    "Named by you$added"
                } else {
                    of.device?.let { "On $it" } ?: "Yours"
                }
                KeyLine(
                    fp, LpIcons.key, KeyRoles.displayName(rec, of), false, detail, false, true, false,
                    role = KeyRole.YOURS,
                    chip = if (expiresAt != null) "Temporary" to Lp.green else chip,
                    rec = rec, device = of.device, belongsTo = of.device ?: "You",
                    purpose = rec?.purpose?.takeUnless { it.isBlank() } ?: "Logging in to ${s.name}",
                    storedIn = of.device?.let { "On $it" } ?: "Unknown",
                    rawLabel = rec?.comment?.takeUnless { it.isBlank() },
                )
            }
            else -> {
                val comment = rec?.comment
                val title = comment?.takeUnless { it.isBlank() } ?: "Unknown key"
                // A comment with this prefix marks a device key, so the text depends on whether
                // this server is a backup server. Any other unknown key is flagged as able to log
                // in as admin.
                val why = if (comment != null && comment.startsWith("librebackup-app:")) {
                    if (c.backupServers.isBackupServer(s)) "A device key the Backup Server no longer lists"
                    else "A device key none of your servers list"
                } else {
                    "Can log in as admin"
                }
                // A first-seen time of zero adds no date.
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
            line.withLine("Added by LibreAccess")
        } else {
            line
        }
    }
}
