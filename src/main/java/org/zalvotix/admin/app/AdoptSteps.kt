package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.StepResult
import org.zalvotix.admin.status.SshMode

/**
 * Only step here passing readOnly = true, alongside --dry-run, so it can run before any changing
 * step.
 */
private suspend fun runHardeningDryRun(hub: AdoptHub, server: Server): Pair<RunResult?, String?> =
    hub.runScript(server, listOf("--step", "ssh-hardening", "--dry-run", "--json"))

private suspend fun runHardenKeyOnly(hub: AdoptHub, server: Server, list: List<String>): String? =
    hardenKeyOnly(hub, server)

private suspend fun runHostRename(hub: AdoptHub, server: Server, have: String, target: String): String? =
    hub.renameHost(server, have, target)

private suspend fun runUnlockKeyRemove(hub: AdoptHub, server: Server, fp: String): Pair<RunResult?, String?> =
    hub.runScript(server, listOf("--step", "unlock-key-remove", "--fp", fp, "--json"))

/**
 * The public key goes to runScript as its own argument, not inside the flag list.
 */
private suspend fun runDropbear(hub: AdoptHub, server: Server, pub: String): Pair<RunResult?, String?> =
    hub.runScript(server, listOf("--step", "dropbear", "--json"), pub)

private suspend fun runOldKeyRemoval(hub: AdoptHub, server: Server, list: List<String>): String? =
    hub.removeOldKeys(server, list)

/**
 * Makes SSH on [server] key-only: the hardening step for real, once its dry run was shown.
 * Returns null when the script says it is done, otherwise why not.
 */
private fun hardenKeyOnly(hub: AdoptHub, server: Server): String? {
    val (result, err) = hub.runScript(server, listOf("--step", "ssh-hardening", "--json"))
    if (result == null) return err
    val r = StepResult.parse(result.out)
    return if (r?.ok == true) null
    else "The script said no: ${r?.note?.ifBlank { null } ?: "see the server's log"}. SSH was left as it was."
}

/**
 * Only "SHA256:" followed by base64 characters is accepted, so quotes, spaces and separators never
 * get through.
 */
private fun fpOk(fp: String): Boolean = fp.matches(Regex("SHA256:[A-Za-z0-9+/=]+"))

// DONE when the step is done, SKIPPED when the user skipped it for this server,
// OPEN otherwise.
private fun stateOf(c: Controller, s: Server, id: String, done: Boolean): StepState =
    when {
        // Done wins over skipped. Skipped is keyed by "serverId:stepId".
        done -> StepState.DONE
        c.settings.setupSkipped.contains("${s.id}:$id") -> StepState.SKIPPED
        else -> StepState.OPEN
    }

// A short slice of a helper's output: plain text, no blank lines and no
// "{...}" result line, at most [max] lines.
private fun shortLines(text: String, max: Int = 10): List<String> =
    text.lineSequence()
        .map { Encrypt.plain(it).trim() }
        .filter { it.isNotEmpty() && !it.startsWith("{") }
        .take(max)
        .toList()

/** The setup checklist for one server — or nothing, when it can't be reached or
 * SSH isn't there. */
fun AdoptHub.stepsFor(s: Server): List<SetupStep> {
    // A server that isn't online or has no working SSH gets an empty checklist, not a list of
    // failing steps.
    if (c.reach[s.id] != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return emptyList()
    val inv = inventory[s.id]
    val scan = this.scan[s.id]
    val steps = mutableListOf<SetupStep>()

    // The read-only look at the server, while there is no inventory yet.
    if (inv == null) steps += when {
        // While the scan runs, the step has no button and can't be dismissed.
        scan?.phase == ScanPhase.RUNNING -> SetupStep(
            "inventory", "Looking at it…",
            "Reading its SSH, unlock and security setup. Nothing is changed.", state = StepState.OPEN,
            canSkip = false,
        )
        // A removed capability is not a failure: the step detects nothing and
        // offers no action — its text says so.
        scan?.phase == ScanPhase.UNSUPPORTED -> SetupStep(
            "inventory", "The detailed check isn't published yet", scan?.message.orEmpty(),
            state = StepState.DONE,
        )
        else -> SetupStep(
            id = "inventory",
            title = "Look at what it has",
            detail = scan?.takeIf { it.phase == ScanPhase.FAILED }?.message
                ?.let { "$it " }.orEmpty() +
                    "A read-only look at its SSH, disk unlock and security setup, so the steps below " +
                    "fit this server. Nothing is changed.",
            actions = listOf(CheckAction("Look now") { this@stepsFor.scan(s) }),
            state = stateOf(c, s, "inventory", false),
            auto = {
                scanNow(s)
                this@stepsFor.scan[s.id]?.takeIf { it.phase == ScanPhase.FAILED }?.message
            },
        )
    }

    // A key of its own for this server. It is only added next to the keys
    // already there; nothing is removed.
    val hasKey = s.keyFp != null
    // When per-server keys are off, the key, old-key and unlock steps are all left out.
    val perServerKeys = c.p.device.perServerKeys
    if (perServerKeys) {
        steps += SetupStep(
            id = "ssh-key",
            title = if (hasKey) "${Brand.name} has its own key for this server"
            else "Give ${Brand.name} its own key for this server",
            detail = if (hasKey) {
                "Its key is in LibreVault and only in ${Brand.name}'s own key holder while it is in use, " +
                        "so it never sits in a file on this computer."
            } else {
                "A key made just for this server, kept in LibreVault. It is added next to the " +
                        "keys already there and tried on its own before anything depends on it. " +
                        "Nothing is removed."
            },
            actions = if (hasKey || !c.secretsAvailable) emptyList()
            else listOf(CheckAction("Preview") { proposeKey(s) }),
            state = stateOf(c, s, "ssh-key", hasKey),
            risky = true,
        )
    }

    // The other keys that can still log in, offered once the server has its
    // own key.
    if (perServerKeys && hasKey) {
        val others = otherKeys[s.id]
        // A null list means the other keys have not been loaded yet, which is different from an
        // empty list, where no other key can log in.
        steps += if (others != null && others.isEmpty()) {
            // Steps created as DONE skip stateOf, so they can never appear as skipped.
            SetupStep("ssh-old-keys", "No other keys can log in",
                "Only ${Brand.name}'s key (and its read-only status key) are allowed.",
                state = StepState.DONE)
        } else {
            // When a key has no comment, its label is the first 18 characters of its fingerprint,
            // which is "SHA256:" plus 11 characters.
            SetupStep(
                id = "ssh-old-keys",
                title = if (others == null) "Look at the other keys that can log in"
                else "${others.size} other ${if (others.size == 1) "key" else "keys"} can log in",
                detail = if (others == null)
                    "Your old keys still work. When you are happy with ${Brand.name}'s key you can " +
                            "take the ones you don't use out. Nothing is removed until you tick it."
                else others.joinToString(", ") { it.comment?.takeIf(String::isNotBlank) ?: it.fp.take(18) },
                actions = listOf(CheckAction(if (others == null) "Look at them" else "Review them") {
                    reviewOldKeys(s)
                }),
                state = stateOf(c, s, "ssh-old-keys", false),
                risky = true,
            )
        }
    }

    // SSH key-only, when the check reported it.
    inv?.issue("ssh-hardening")?.let {
        steps += SetupStep(
            "ssh-hardening", "Make SSH key-only",
            it.text.ifBlank { "SSH accepts more than keys, or allows more than ZalvoTix's standard." },
            actions = listOf(CheckAction("Preview") { proposeHardening(s) }),
            state = stateOf(c, s, "ssh-hardening", false),
            risky = true,
        )
    }

    // The unlock: only where there is one, known from the server itself or
    // from the check.
    val unlockKnown = s.unlock != null || inv?.dropbearInstalled == true || inv?.issue("dropbear") != null
    // The old unlock key stays until a real unlock has worked with the new one.
    if (perServerKeys && unlockKnown && hasKey) {
        // The unlock steps run in order: add the key, prove it at a restart, then remove old keys.
        // dropbearKeys includes the new key, so more than one means at least one old key is left.
        // When everything is done, the finished line reuses the "unlock-key" id.
        if (s.unlockKeyFp == null) {
            steps += SetupStep(
                id = "unlock-key",
                title = "Add ${Brand.name}'s key to the disk unlock",
                detail = "The unlock key is what lets you type the disk password after a restart. " +
                        "${Brand.name}'s key is added next to the old one and the boot image is rebuilt. " +
                        "The old key stays until a real unlock has worked with the new one.",
                actions = listOf(CheckAction("Preview") { proposeUnlockKey(s) }),
                state = stateOf(c, s, "unlock-key", false),
                risky = true,
            )
        } else if (!s.unlockKeyVerified) {
            steps += SetupStep(
                id = "unlock-verify",
                title = "Prove the new unlock key at the next restart",
                detail = "At the next restart ${Brand.name} unlocks with the new key alone. If it isn't " +
                        "accepted, the old key is used instead and nothing is lost.",
                actions = listOf(CheckAction("Restart and unlock now") { c.askRestart(s) }),
                state = stateOf(c, s, "unlock-verify", false),
            )
        } else if ((inv?.dropbearKeys?.size ?: 0) > 1) {
            steps += SetupStep(
                id = "unlock-old-key",
                title = "Take the old unlock key out",
                detail = "The new key has unlocked this server for real. The old one can go now; " +
                        "the last working key can never be removed.",
                actions = listOf(CheckAction("Review them") { proposeOldUnlockKeys(s) }),
                state = stateOf(c, s, "unlock-old-key", false),
                risky = true,
            )
        } else {
            // Done: shown as one finished line.
            steps += SetupStep("unlock-key", "${Brand.name}'s key unlocks the disk",
                "Proved by a real unlock.", state = StepState.DONE)
        }
    }

    // Not encrypted: shown as a limit, with no button.
    if (inv?.encrypted == false) {
        steps += SetupStep(
            "not-encrypted", "The disk isn't encrypted",
            "${Brand.name} never encrypts a server that is in use: that wipes the disk. To get an " +
                    "encrypted server, back this one up and use Set up my own server to build a new one.",
            state = stateOf(c, s, "not-encrypted", false),
            actions = emptyList(),
        )
    }

    // Hostname: only when it is neither the standard name nor one derived from it.
    val host = inv?.hostname
    if (host != null) {
        val want = Encrypt.hostnameFor(s.name)
        // If want is "alpha", then "alpha" and "alpha-2" count as standard, but "alphabet" does
        // not.
        if (host != want && !host.startsWith("$want-")) {
            steps += SetupStep(
                "hostname", "Its name is $host",
                "${Brand.name} calls it ${s.name}. The standard is a name like $want. Changing the " +
                        "name can matter for mail, so you see exactly what is affected first.",
                actions = listOf(CheckAction("Preview") { proposeHostname(s, host, want) }),
                state = stateOf(c, s, "hostname", false),
                risky = true,
            )
        }
    }

    // VPN peers — only when the server's ZalvoTix status carries peers, and
    // whatever the user didn't already import.
    val peers = c.status[s.id]?.lp?.vpnPeers.orEmpty()
    if (peers.isNotEmpty()) {
        // Peers are matched by public key only, so a peer that was renamed but kept its key
        // doesn't count as new.
        val known = c.settings.vpnPeers[s.id].orEmpty().map { it.publicKey }.toSet()
        val fresh = peers.filter { it.publicKey !in known }
        steps += if (fresh.isEmpty()) {
            SetupStep("vpn", "Its VPN devices are known to ${Brand.name}",
                "${peers.size} ${if (peers.size == 1) "device" else "devices"}: " +
                        peers.joinToString(", ") { it.name } + ".",
                state = StepState.DONE)
        } else {
            // The automatic form always returns null, so an import counts as applied.
            SetupStep(
                "vpn", "Import its VPN devices",
                "${fresh.size} ${if (fresh.size == 1) "device" else "devices"} on this server's " +
                        "private network: ${fresh.joinToString(", ") { it.name }}. Only names, " +
                        "addresses and public keys are read; no private key leaves the server.",
                actions = listOf(CheckAction("Import them") { importPeers(s) }),
                auto = { importPeers(s); null },
                state = stateOf(c, s, "vpn", false),
            )
        }
    }

    // Fallback: anything else the check found that the hub has no button for,
    // keyed by the issue's id.
    for (issue in inv?.issues.orEmpty()) when (issue.id) {
        "ssh-hardening", "dropbear", "crowdsec" -> Unit // owned by the typed steps above
        else -> steps += SetupStep(
            "issue-${issue.id}",
            issue.text.ifBlank { issue.id },
            "Found by the check. ${Brand.name} has no button for this one yet.",
            state = stateOf(c, s, "issue-${issue.id}", false),
        )
    }

    return steps
}

// propose* — each change is proposed first and runs only when applied.

/**
 * The other keys that can still log in, offered for removal by ticking them.
 * The list never holds the hub's own key or its read-only status key.
 */
fun AdoptHub.reviewOldKeys(s: Server) {
    c.scope.launch {
        val err = loadOtherKeys(s)
        if (err != null) { c.say(err, error = true); return@launch }
        val keys = otherKeys[s.id].orEmpty()
        // An empty list is only reported, not proposed.
        if (keys.isEmpty()) { c.say("No other keys can log in to ${s.name}."); return@launch }
        propose(PendingChange(
            serverId = s.id, stepId = "ssh-old-keys",
            title = "Old keys that can log in to ${s.name}",
            lines = listOf(
                "Tick the keys you no longer use. Each is shown by its fingerprint and its comment, never its body.",
                "A copy of the key file is kept next to it before anything is removed.",
            ),
            keeps = "${Brand.name}'s own key and its read-only status key are not in this list and are " +
                    "never touched. After the removal ${Brand.name} logs in with its key alone to prove " +
                    "it still gets in.",
            confirm = "Remove the ticked keys",
            choices = keys.map { key ->
                Choice(key.fp, "${key.comment?.ifBlank { null } ?: "No comment"}" +
                    if (key.options.isNullOrBlank()) "" else " (limited)", key.fp)
            },
            run = { chosen -> removeOldKeys(s, chosen) },
        ))
    }
}

/**
 * The server's own key: made, added next to the keys already there, and proved
 * by a login with it alone.
 */
fun AdoptHub.proposeKey(s: Server) {
    propose(PendingChange(
        serverId = s.id, stepId = "ssh-key",
        title = "A key of its own for ${s.name}",
        lines = listOf(
            "${Brand.name} makes a new key just for ${s.name} and hands it to LibreVault.",
            "The key's public half is added to the server's authorised keys, next to the ones already there.",
            "Then ${Brand.name} logs in with the new key alone to prove it works. Only then is it used.",
        ),
        keeps = "Every key already on the server stays. If the new key doesn't work, the line it added " +
                "is taken off again and nothing has changed.",
        confirm = "Make the key and prove it",
        run = { adoptKey(s) },
    ))
}

/** Runs the hardening check first and shows its plan; the change itself runs
 * only when applied. */
fun AdoptHub.proposeHardening(s: Server) {
    c.scope.launch {
        val (result, err) = withContext(c.p.io) { runHardeningDryRun(this@proposeHardening, s) }
        // A null result means no answer came back; the error is shown and nothing is proposed.
        if (result == null) { c.say(err ?: "No answer.", error = true); return@launch }
        val plan = shortLines(result.out)
        propose(PendingChange(
            serverId = s.id, stepId = "ssh-hardening",
            title = "Make SSH key-only on ${s.name}",
            lines = plan.ifEmpty {
                // This is the fallback plan, used when the script printed no usable lines.
                listOf("SSH's settings are rewritten to ZalvoTix's standard: keys only, no passwords, a checked config.")
            } + listOf(
                "The script checks the new settings before using them and reloads SSH without cutting your session.",
                "It also turns off SSH port forwarding (AllowTcpForwarding no), which stops tunnels through this server.",
            ),
            keeps = "The old sshd_config is kept next to the new one with a date in its name. " +
                    "The script refuses to run when no key could log in afterwards.",
            confirm = "Apply it",
            run = { withContext(c.p.io) { runHardenKeyOnly(this@proposeHardening, s, emptyList()) } },
        ))
    }
}

/**
 * Add ONLY the public half of the hub's key next to the unlock key that is
 * already there. The old key is not touched.
 */
fun AdoptHub.proposeUnlockKey(s: Server) {
    // Without a public key from the vault, nothing is proposed.
    val pub = c.keys.publicLine(s) ?: run {
        c.say(LibreVaultNeeded.line(c.secrets.status), error = true)
        return
    }
    propose(PendingChange(
        serverId = s.id, stepId = "unlock-key",
        title = "${Brand.name}'s key for the disk unlock of ${s.name}",
        lines = listOf(
            "${Brand.name}'s key is added to the unlock server (the small SSH server that runs before the disk is open), next to the key that is there.",
            "The boot image is rebuilt (about half a minute).",
            "At the next restart ${Brand.name} unlocks with the new key alone, to prove it. If it isn't accepted it falls back to the old key.",
        ),
        keeps = "The old unlock key stays until a real unlock with the new key has worked. " +
                "The last working key can never be removed by ${Brand.name}.",
        confirm = "Add the key",
        run = {
            val (result, err) = withContext(c.p.io) { runDropbear(this@proposeUnlockKey, s, pub) }
            if (result == null) err
            else StepResult.parse(result.out).let { r ->
                if (r?.ok == true) {
                    // Recording the fingerprint with verified = false moves the checklist from
                    // "unlock-key" to "unlock-verify".
                    setServer(s.id) { it.copy(unlockKeyFp = c.keys.fingerprint(it), unlockKeyVerified = false) }
                    null
                } else "The script said no: ${r?.note?.ifBlank { null } ?: "see the server's log"}. Nothing was removed."
            }
        },
    ))
}

/**
 * Take old unlock keys out of the unlock server. Only offered once the new key
 * has unlocked this server for real. The list is the keys in the unlock server
 * minus the hub's own key.
 */
fun AdoptHub.proposeOldUnlockKeys(s: Server) {
    val inv = inventory[s.id] ?: return
    val unlock = s.unlockKeyFp
    // The hub's own unlock key is never offered. When unlockKeyFp is null, nothing is filtered
    // out.
    val old = inv.dropbearKeys.filter { it.fp != unlock }
    // This is checked again here, not only when the step is listed, so the removal is never
    // proposed before a real unlock has worked.
    if (!s.unlockKeyVerified || old.isEmpty()) {
        c.say("The new key has to unlock the server for real first.", error = true)
        return
    }
    propose(PendingChange(
        serverId = s.id, stepId = "unlock-old-key",
        title = "Old unlock keys on ${s.name}",
        lines = listOf("Tick the unlock keys you no longer use. The boot image is rebuilt after each."),
        keeps = "${Brand.name}'s key, which has just unlocked this server, stays. " +
                "The script refuses to remove the last key.",
        confirm = "Remove the ticked keys",
        choices = old.map { Choice(it.fp, it.comment?.ifBlank { null } ?: "No comment", it.fp) },
        // One key at a time; the first refusal stops the rest.
        run = remove@{ chosen ->
            for (fp in chosen) {
                // Each fingerprint must look like "SHA256:" followed by base64 characters before
                // it is passed to the server. A bad one stops the loop, and keys removed before it
                // stay removed.
                if (!fpOk(fp)) return@remove "A fingerprint looked wrong."
                val (result, err) = withContext(c.p.io) { runUnlockKeyRemove(this@proposeOldUnlockKeys, s, fp) }
                if (result == null) return@remove err
                val r = StepResult.parse(result.out)
                // Output that can't be parsed counts as a refusal, and the remaining ticked keys
                // are not tried.
                if (r == null || !r.ok) {
                    return@remove "The script refused: ${r?.note?.ifBlank { null } ?: "see the server's log"}."
                }
            }
            null
        },
    ))
}

/**
 * Rename the server, mail-aware. The warning names the consequence: a server's
 * name is its HELO at other servers, and reverse DNS that no longer agrees with
 * it is enough to get mail bounced.
 */
fun AdoptHub.proposeHostname(s: Server, have: String, want: String) {
    // Only these app names or a mail domain served by this ZalvoTix server count as mail.
    val app = s.apps.orEmpty().any { it in setOf("stalwart", "librepost", "mailcow", "mailserver") }
    val lpMail = s.runsZalvoTix == true &&
        c.domains.rows().any { row -> row.mail && row.servers.any { it.id == s.id } }
    // Anything we don't KNOW to be mail is not treated as mail.
    val runsMail = app || lpMail
    // A name already under the standard stays; otherwise the standard name plus
    // the last letters or digits of the old one.
    val newName = if (have.startsWith("$want-")) have
    else "$want-" + have.takeLast(4).filter { it.isLetterOrDigit() }.ifEmpty { "1" }
    // If have is "srv-web01" and want is "alpha", the new name is "alpha-eb01". When the last four
    // characters hold no letter or digit (for example "----"), the new name is "alpha-1".
    val new = Encrypt.hostnameFor(newName)
    propose(PendingChange(
        serverId = s.id, stepId = "hostname",
        title = "Rename ${s.name} to $new",
        lines = buildList {
            add("The server's name changes from $have to $new " +
                "(hostnamectl, and the 127.0.1.1 line in /etc/hosts).")
            add("It is set back the same way: the old name is $have.")
            if (runsMail) add("This server runs mail. Other mail servers see its name when it sends " +
                "(HELO) and compare it with its reverse DNS. A changed name can make mail bounce " +
                "until the reverse DNS and the mail setup say the same name.")
            else add("Nothing on it mentions the name by default, but check any app that was set up " +
                "with $have.")
        },
        keeps = "Nothing else changes. Your logins, keys and the unlock are untouched.",
        confirm = "Change the name",
        // Only a mail server gets the new name as a reminder.
        reminder = new.takeIf { runsMail },
        run = { withContext(c.p.io) { renameHost(s, have, new) } },
    ))
}

/** The server's name and its 127.0.1.1 line in /etc/hosts; null when it couldn't
 * be read, an empty name when it didn't report one. */
private fun AdoptHub.readHostName(s: Server): Pair<String, String?>? {
    // LIBREADMIN_OK is printed last, so output without it is treated as unreadable instead of a
    // partial name.
    val out = login(fresh(s),
        "echo \"name=\$(hostname)\"; echo \"hosts=\$(grep '^127.0.1.1' /etc/hosts | head -n1)\"; " +
            "echo LIBREADMIN_OK").first ?: return null
    if (!out.out.contains("LIBREADMIN_OK")) return null
    return Pair(
        out.out.lineSequence().firstOrNull { it.startsWith("name=") }
            ?.removePrefix("name=")?.trim().orEmpty(),
        out.out.lineSequence().firstOrNull { it.startsWith("hosts=") }
            ?.removePrefix("hosts=")?.trim()?.ifBlank { null },
    )
}

private fun AdoptHub.setHostName(s: Server, name: String): Pair<String?, String?> {
    // With set -e, a failed hostnamectl ends the script before the marker is printed. sudo -n
    // fails instead of waiting for a password.
    val cmd = "set -e; SUDO=; [ \"\$(id -u)\" = 0 ] || SUDO='sudo -n'; " +
        "\$SUDO hostnamectl set-hostname '$name'; " +
        "if grep -q '^127.0.1.1' /etc/hosts; then " +
        "\$SUDO sed -i 's/^127\\.0\\.1\\.1.*/127.0.1.1 $name/' /etc/hosts; fi; " +
        "echo LIBREADMIN_OK"
    val (result, err) = login(fresh(s), cmd)
    // The first value is "ok" only when the marker was printed. The second is the last non-blank
    // stderr line, or the login error when there was no result.
    return result?.let { (if (it.out.contains("LIBREADMIN_OK")) "ok" else null) to
        it.err.lineSequence().lastOrNull { l -> l.isNotBlank() } } ?: (null to err)
}

/**
 * Rename, and set the old name back on failure. Returns null when the new name
 * is in place, otherwise what happened.
 */
fun AdoptHub.renameHost(s: Server, have: String, target: String): String? {
    // The server says it is NAME, and /etc/hosts agrees.
    fun right(name: String): Boolean {
        val now = readHostName(s) ?: return false
        if (now.first != name) return false
        val line = now.second
        return line == null || name in line.split(Regex("\\s+"))
    }

    val (ok, err) = setHostName(s, target)
    // Success needs both the marker from the set command and a read-back that agrees.
    if (ok != null && right(target)) return null
    // What the server says it is named now, for the message.
    val now = readHostName(s)?.first
    // The result of setting the name back is not used; right(have) decides what the message says.
    setHostName(s, have)
    val note = if (right(have)) "It was set back to $have (checked)."
    else "It could not be set back to $have: the server now says " +
        "${readHostName(s)?.first ?: "nothing we could read"}. " +
        "Check it with hostnamectl on the server."
    val before = now?.let { " (it says $it)" } ?: ""
    val why = err?.let { ": $it" } ?: ""
    return "The server didn't take the new name$before$why. $note"
}

/** Imports the VPN peers the server's own status reports into the settings. Only
 * local settings change, so there is no preview. */
fun AdoptHub.importPeers(s: Server) {
    val peers = c.status[s.id]?.lp?.vpnPeers ?: return
    // The map entry for this server is replaced with the server's current report, so peers stored
    // earlier that it no longer reports are dropped.
    c.updateSettings(c.settings.copy(vpnPeers = c.settings.vpnPeers + (s.id to peers)))
    c.say("${peers.size} VPN ${if (peers.size == 1) "device" else "devices"} " +
        "from ${s.name} are now in ${Brand.name}.")
}

// Set it up — the reversible steps, in the order they are offered
// ---------------------------------------------------------------------------

/**
 * Runs every open step that has an automatic form and isn't risky, one at a
 * time and at most eight, re-reading the open steps after each run. Risky steps
 * never run here; they are left for the user to press one by one.
 */
fun AdoptHub.setItUp(s: Server) {
    // Only one run at a time, for any server. The phase is set to RUNNING before the coroutine
    // starts, so a second press made straight after the first is already turned away.
    if (auto?.phase == AutoPhase.RUNNING) return
    auto = AutoSummary(s.id, emptyList(), emptyList(), emptyList()).also { it.phase = AutoPhase.RUNNING }
    c.scope.launch {
        val applied = mutableListOf<String>()
        val waiting = mutableListOf<Pair<String, String>>()
        val tried = hashSetOf<String>()
        // Without an inventory, most steps can't be worked out, so the read-only scan runs once
        // before the first view.
        if (inventory[s.id] == null) scanNow(fresh(s))
        // return@repeat ends only the current pass, not the loop, so later passes re-read the open
        // steps and stop doing work only when nothing untried is left; at most eight steps run in
        // one call.
        repeat(8) {
            // Re-read the CURRENT server: earlier runs may have satisfied a
            // later step outright.
            val step = c.setup.view(fresh(s)).open
                .firstOrNull { it.auto != null && !it.risky && it.id !in tried }
                ?: return@repeat
            // The id is recorded before the step runs, so a step that fails or throws is not tried
            // again in the same run, even if it is still open.
            tried += step.id
            // Any exception becomes a message naming only its class, so one failing step lands in
            // the waiting list and the run carries on with the next.
            val result = try { step.auto!!() }
                catch (e: Exception) { "Something went wrong (${e::class.simpleName})." }
            // A null result means the step did its work; anything else is the reason it is still
            // waiting.
            if (result == null) applied += step.title else waiting += step.title to result
        }
        // What is still open after the run, risky steps included.
        val remaining = c.setup.view(fresh(s)).open
            .filter { it.id !in tried || it.risky }
            .map { it.title }
        // Steps already tried are left out of the remaining list because they appear in the
        // applied or waiting list.
        auto = AutoSummary(s.id, applied, waiting, remaining).also {
            it.phase = AutoPhase.DONE
        }
        c.check(fresh(s))
    }
}
