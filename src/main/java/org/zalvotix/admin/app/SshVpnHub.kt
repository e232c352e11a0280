package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.vpn.Cidr

/**
 * Lets this device reach a server's SSH over the private network (VPN) and close public SSH.
 * The private-network path is proven first, public SSH is closed only after that proof, and an
 * undo timer running on the server reopens public SSH by itself unless the change is confirmed.
 *
 * Everything runs over the existing admin channel ([CapsHub.runAdmin]). Admin SSH aimed at a new
 * address needs that address's host keys, so they are trusted before the address is used.
 */
class SshVpnHub(private val c: Controller) {
    companion object {
        /** Parses the output of the READ script: whether ufw is active, the SSH port, the rules
         *  that allow SSH from anywhere, whether our private-network rule is present, and the
         *  exact ufw targets of the public rules. */
        fun parse(out: String): SshFacts {
            // Input is the READ script's output: lines "ufw=1", "port=N" and "rule=N|text". A
            // missing or unreadable port falls back to 22.
            val lines = out.lines()
            val ufw = lines.any { it.trim() == "ufw=1" }
            val port = lines.firstOrNull { it.startsWith("port=") }
                ?.removePrefix("port=")?.trim()?.toIntOrNull() ?: 22
            val rules = lines.filter { it.startsWith("rule=") }.map { it.removePrefix("rule=") }
            fun parseNum(s: String) = s.substringBefore('|').trim()
            val public = rules.filter {
                val r = it.substringAfter('|').trim()
                // Matches an allow-from-anywhere rule for the SSH port, OpenSSH or SSH, IPv4 or
                // "(v6)". Our own "lp-ssh-vpn" rule is never counted as public. For example,
                // "rule=3|22/tcp ALLOW IN Anywhere" yields public number "3".
                Regex("^($port(/tcp)?|OpenSSH|SSH)( \\(v6\\))?\\s+ALLOW( IN)?\\s+Anywhere( \\(v6\\))?\\b")
                    .containsMatchIn(r) && !r.contains("lp-ssh-vpn")
            }.map { parseNum(it) }
            val vpn = rules.any { it.contains("lp-ssh-vpn") }
            // The targets the public rules open, so reopening repeats them instead of guessing.
            val targets = rules.filter { parseNum(it) in public }.mapNotNull {
                // Keeps only the leading target, such as "22/tcp" or "OpenSSH". The distinct call
                // below folds an IPv4 rule and its v6 twin into one entry.
                Regex("^($port(/tcp)?|OpenSSH|SSH)\\b").find(it.substringAfter('|').trim())?.value
            }.distinct()
            return SshFacts(ufw, port, public, vpn, targets)
        }
    }

    /** Last facts read per server id. */
    val facts = mutableStateMapOf<String, SshFacts>()

    private val READ =
        """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi

if command -v ufw >/dev/null 2>&1 && ${"$"}S ufw status 2>/dev/null | head -1 | grep -qi '^status: active'; then
  echo ufw=1
  port=$(grep -hiE '^[[:space:]]*Port[[:space:]]+[0-9]+' /etc/ssh/sshd_config.d/*.conf /etc/ssh/sshd_config 2>/dev/null | awk 'NR==1{print $2}'); [ -n "${"$"}port" ] || port=22
  echo "port=${"$"}port"
  ${"$"}S ufw status numbered 2>/dev/null | sed -n 's/^\[ *\([0-9]*\)\] */rule=\1|/p'
else echo ufw=0; fi
echo ssh-end
"""

    /** Reads the server's ufw state and SSH port over the admin channel. Null when SSH to the
     *  server isn't usable right now or the output is incomplete. */
    suspend fun read(s: Server): SshFacts? {
        // Nothing runs on the server unless it is online and SSH to it works.
        if (!c.hasSsh(s) || c.reach[s.id] != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return null
        val r = c.caps.runAdmin(s, READ, 30)
        // "ssh-end" is echoed last, so its absence means the output was cut short.
        if (!r.out.contains("ssh-end")) return null
        return parse(r.out).also { facts[s.id] = it }
    }

    /** When set and returning non-null, used as the VPN address instead of the one from status. */
    var vpnAddressOverride: ((Server) -> String?)? = null

    /** The server's private-network address: the first host of the VPN subnet in its status,
     *  as a dotted quad. */
    fun vpnAddress(s: Server): String? {
        vpnAddressOverride?.invoke(s)?.let { return it }
        val sub = c.status[s.id]?.lp?.vpnSubnet?.let { Cidr.parse(it) } ?: return null
        val a = (sub.base + 1).let { l ->
            "${(l shr 24) and 0xff}.${(l shr 16) and 0xff}.${(l shr 8) and 0xff}.${l and 0xff}"
        }
        return a
    }

    /** The whole private-network range (the ufw rule allows the subnet). */
    fun vpnRange(s: Server): String? = c.status[s.id]?.lp?.vpnSubnet?.let { Cidr.parse(it)?.let { _ -> it } }

    /** The server aimed at another host; that host's keys are trusted first. */
    private fun via(s: Server, host: String): Server {
        // The key known for the old address must not be reused for the new one. A failure to trust
        // keys is ignored here and shows up when connecting.
        val t = s.copy(host = host, hostKeys = emptyList())
        runCatching { c.enroll.trustKnownHostKeys(t) }
        return t
    }

    /** Proves a command really runs over the private network: existing connections are closed
     *  first so that a connection still open over the public address can't answer. */
    suspend fun proveVpn(s: Server): Boolean {
        val host = vpnAddress(s) ?: return false
        val via = via(s, host)
        // Failures to close are ignored, since there may be no open connection.
        runCatching { c.ssh.closeConnection(via, false); c.ssh.closeConnection(s, false) }
        return c.caps.run(via, "echo lp-vpn-ok\n", 25).out.contains("lp-vpn-ok")
    }

    /** Plain-language steps for the sheet's button. */
    fun preview(s: Server): List<String> {
        val f = facts[s.id] ?: return emptyList()
        val v = vpnAddress(s)
        return listOf(
            "SSH over ${v ?: "the private network"} is tried from this device first. Nothing changes if it doesn't work.",
            "${s.name}'s firewall lets the private network ${vpnRange(s) ?: ""} reach SSH (port ${f.port}).",
            "The rules that let anyone reach SSH are removed (${f.publicRules.size}).",
            "An undo timer on ${s.name} puts them back after ${undoAfterSec / 60} minutes unless this is confirmed, " +
                "so a mistake can't lock you out.",
            "Then this app uses the private address for ${s.name}.")
    }

    /** Seconds before the server-side undo timer reopens public SSH unless the change is confirmed. */
    var undoAfterSec = 180

    /**
     * This is set by close and widens its undo window.
     */
    private var proofMs = 0L

    /** The ufw commands that put public SSH back the way it was, one per recorded target
     *  (or the SSH port when none is recorded). */
    internal fun reopenCommands(f: SshFacts, sudo: String = ""): String {
        // When no target was recorded, the port is used, for example "22/tcp".
        val targets = f.publicTo.ifEmpty { listOf("${f.port}/tcp") }
        return targets.joinToString("; ") { "${sudo}ufw allow $it >/dev/null 2>&1" }
    }

    /** The script the server runs on its own: after [sec] seconds it reopens public SSH unless
     *  the confirmation marker exists, records the outcome, and removes the marker. */
    internal fun watcher(f: SshFacts, id: String, sec: Int = undoAfterSec): String = """
#!/bin/sh
# Written by ZalvoTix admin: puts SSH back for everyone unless the change is confirmed in time.
sleep $sec
if [ ! -e /run/lp-sshclose-$id.ok ]; then ${reopenCommands(f)}; echo reopened > /run/lp-sshclose-$id.status; else echo confirmed > /run/lp-sshclose-$id.status; fi
rm -f /run/lp-sshclose-$id.ok
"""

    /** Closes public SSH after proving the private path; returns a line for the sheet (null = done). */
    suspend fun close(s: Server, progress: (String) -> Unit = {}): String? {
        val f = read(s) ?: return "Couldn't read ${s.name}'s firewall."
        if (!f.ufw) return "${s.name}'s firewall (ufw) isn't on, so there is nothing to close here."
        if (f.publicRules.isEmpty()) return "SSH isn't open to the internet on ${s.name}."
        val vpn = vpnAddress(s) ?: return "${s.name} has no private network this app knows."
        val range = vpnRange(s) ?: return "${s.name} has no private network this app knows."
        // Refresh what this device may do as root before checking it:
        c.caps.probeRoot(s)
        if (!c.caps.canAdmin(s)) {
            return "${c.caps.of(s)?.cantActNote(s.name) ?: "This device has no administrator login for ${s.name}."}" +
                " Or run it on the server: zalvotix security ssh devices."
        }
        // Prove the private path before touching anything:
        progress("Trying SSH over $vpn")
        val t0 = c.p.now()
        val proved = proveVpn(s)
        proofMs = c.p.now() - t0
        if (!proved) return "SSH over the private network ($vpn) didn't work from this device, " +
            "so nothing was changed. Is the VPN on?"

        // Arm the undo timer before closing anything.
        val id = c.p.crypto.randomBytes(5).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        val candidateHost = s.host
        // A slower proof gets a longer undo window.
        val grace = undoAfterSec + (proofMs / 1000).toInt() * 6
        val armedAt = c.p.now()
        progress("Arming the undo timer")
        // The quoted heredoc delimiter stops the shell from expanding the watcher's text. The sh
        // -c form with $0 as the file lets sudo do the write under umask 077. setsid in a
        // background subshell keeps the timer alive after this session ends. The rule is added
        // only after the timer is running.
        val armOut = c.caps.runAdmin(s, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
F=/run/lp-sshclose-$id.sh
${"$"}S sh -c 'umask 077; cat > "${"$"}0"' "${"$"}F" <<'LP_SSHCLOSE_END'
${watcher(f, id, grace)}
LP_SSHCLOSE_END
( ${"$"}S setsid sh "${"$"}F" </dev/null >/dev/null 2>&1 & )
${"$"}S ufw allow from $range to any port ${f.port} proto tcp comment 'lp-ssh-vpn' >/dev/null
echo armed
""", 40).out
        // Returning here leaves every public rule untouched.
        if (!armOut.contains("armed")) return "Couldn't arm the undo timer, so nothing was changed."

        // Confirm the new rule is really there before removing the old door.
        if (read(s)?.vpnRule != true) {
            // Confirm the timer away and remove the rule if we added it.
            val tidyOut = runCatching { c.caps.runAdmin(s, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${"$"}S touch /run/lp-sshclose-$id.ok${if (f.vpnRule) "" else "; ${"$"}S ufw delete allow from $range to any port ${f.port} proto tcp >/dev/null 2>&1"}
echo lp-undone
""", 30).out }.getOrDefault("")
            return "The firewall on ${s.name} didn't show the private-network rule" +
                " after it was added, so nothing was closed." +
                if (tidyOut.contains("lp-undone")) "" else
                    " The undo timer on ${s.name} will tidy up by itself."
        }

        // Delete the public SSH rules one at a time, renumbering each round, at most 10.
        progress("Closing SSH to the internet")
        // ufw renumbers the rules after every delete, so the first matching number is looked up
        // again each round. The cap of 10 ends the loop if a delete keeps failing. This sed
        // pattern mirrors the regex in parse, so keep the two in step.
        val delLoop = """n=0; while [ ${"$"}n -lt 10 ]; do num=${"$"}(${"$"}S ufw status numbered | sed -nE "s/^\[ *([0-9]+)\] +(${f.port}(\/tcp)?|OpenSSH|SSH)( \(v6\))? +ALLOW( IN)? +Anywhere.*/\1/p" | head -1); [ -n "${"$"}num" ] || break; ${"$"}S ufw --force delete "${"$"}num" >/dev/null; n=$((n+1)); done"""
        c.caps.runAdmin(s, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
$delLoop
echo closed
""", 40)
        // Check again on new connections: the tunnel still works and no public rule is left.
        progress("Checking again")
        // proveVpn closes the open connections, and the read goes to the private address, so the
        // public path can't answer either check.
        val viaOk = proveVpn(s)
        val afterV = via(s, vpn)
        val wanClosed = read(afterV)?.publicRules?.isEmpty() == true
        if (!viaOk || !wanClosed) {
            val reopened = closeUndoNow(f, range, s, vpn)
            val why = if (!viaOk) "SSH over the private network stopped working after the change"
                else "The firewall didn't close SSH as asked"
            return if (reopened) "$why, so SSH was opened again."
                else "$why. SSH could not be opened again from here; the undo timer on ${s.name} " +
                    "opens it by itself within ${minutesWord(grace)}."
        }
        // Past 70% of the undo window there is too little time left to confirm safely.
        val tooLate = c.p.now() - armedAt > grace * 700L
        // Confirm by creating the marker over the private address, and read the timer's status.
        val kept = if (tooLate) null else runCatching {
            c.caps.runAdmin(via(s, vpn), """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${"$"}S touch /run/lp-sshclose-$id.ok && [ -e /run/lp-sshclose-$id.ok ] && echo lp-marker-ok
${"$"}S cat /run/lp-sshclose-$id.status 2>/dev/null
""", 30).out
        }.getOrNull()
        // Success needs both the marker written and the timer not yet having reopened SSH.
        if (kept != null && kept.contains("lp-marker-ok") && !kept.contains("reopened")) {
            // This is the public host as it was before any change, kept so that reopen can point
            // back at it.
            val updatedHost = candidateHost
            // This stays empty when the private rule already existed, so reopen never deletes a
            // rule this run didn't add.
            val updatedAdded = if (f.vpnRule) "" else range
            val idx = c.servers.indexOfFirst { it.id == s.id }
            // The stored host key belonged to the old address, so it is cleared.
            if (idx >= 0) { c.servers[idx] = c.servers[idx].copy(host = vpn, hostKeys = emptyList()); c.save() }
            c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices +
                ("${s.id}:sshvpn-host" to updatedHost) +
                ("${s.id}:sshvpn-rules" to f.publicTo.joinToString(" ")) +
                ("${s.id}:sshvpn-added" to updatedAdded)))
            c.users.log(s, "Closed SSH to the internet (it works over the private network only)")
            read(c.servers.first { it.id == s.id }) // the sheet redraws from fresh facts
            return null
        }
        // Not confirmed in time: put public SSH back now.
        val reopened = closeUndoNow(f, range, s, vpn)
        val why = when {
            tooLate -> "Proving it took too long to be safe"
            kept != null && kept.contains("reopened") -> "The undo timer on ${s.name} had already opened SSH again"
            else -> "The change couldn't be confirmed on ${s.name}"
        }
        return if (reopened) "$why, so SSH is open again as it was."
            else "$why. SSH could not be opened again from here; the undo timer on ${s.name} " +
                "opens it by itself within ${minutesWord(grace)}."
    }

    /** close's backout: reopens public SSH (and removes the private rule if we added it), over
     *  the private address first and the stored address second. True only when a fresh read
     *  afterwards shows public SSH rules again. */
    private suspend fun closeUndoNow(f: SshFacts, range: String, s: Server, vpn: String): Boolean {
        val reopen = "${reopenCommands(f, "\$S ")}" +
            (if (f.vpnRule) "" else "; \$S ufw delete allow from $range to any port ${f.port} proto tcp >/dev/null 2>&1")
        val cmd = """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
$reopen; echo reopened
"""
        // Tries the private address first and the stored address second. A reported success is
        // still checked by a fresh read.
        val ok = runCatching { c.caps.runAdmin(via(s, vpn), cmd, 30).out.contains("reopened") }.getOrDefault(false)
            || runCatching { c.caps.runAdmin(s, cmd, 30).out.contains("reopened") }.getOrDefault(false)
        if (!ok) return false
        val after = runCatching { read(via(s, vpn)) }.getOrNull()
            ?: runCatching { read(s) }.getOrNull()
        // False when neither read worked.
        return after?.publicRules?.isNotEmpty() == true
    }

    /** Puts public SSH back: re-allows the recorded targets, points the server back at its old
     *  host, and once a fresh read shows SSH open again, removes the private-network rule we
     *  added. Null = done. */
    suspend fun reopen(s: Server): String? {
        // Prefer the remembered facts; read only if there are none.
        val f0 = facts[s.id] ?: read(s)
            ?: return "Couldn't read ${s.name}'s firewall, so SSH was not opened."
        // Re-allow the targets recorded at close time, keeping only ones shaped like SSH targets.
        val recorded = (c.settings.stepChoices["${s.id}:sshvpn-rules"] ?: "").split(' ')
            .filter { it.matches(Regex("([0-9]{1,5}(/tcp)?|OpenSSH|SSH)")) }
        val f = SshFacts(f0.ufw, f0.port, f0.publicRules, f0.vpnRule, recorded)
        // Errors from ufw are kept on stderr instead of being discarded.
        val open = reopenCommands(f, "\$S ")
            .replace(" >/dev/null 2>&1", " >/dev/null") + " && echo reopened"
        val out = c.caps.runAdmin(s, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
$open
""", 30).out
        if (!out.contains("reopened")) return "Couldn't open SSH again."
        // Point the server back at the host it had before close.
        c.settings.stepChoices["${s.id}:sshvpn-host"]?.let { prevHost ->
            val i = c.servers.indexOfFirst { it.id == s.id }
            if (i >= 0) { c.servers[i] = c.servers[i].copy(host = prevHost); c.save() }
        }
        // Don't trust the command's output alone: read the firewall again.
        val after = read(s)
        if (after == null || after.publicRules.isEmpty()) {
            return "SSH was asked to open again, but the firewall on ${s.name} doesn't show it open. Check it on the server."
        }
        // SSH is open again; what remains is removing the private-network rule we added, if any.
        val added = c.settings.stepChoices["${s.id}:sshvpn-added"].orEmpty()
        // There is nothing to remove when the rule existed before close or the stored value isn't
        // a CIDR.
        if (added.isBlank() || Cidr.parse(added) == null) return null
        val removeOut = runCatching { c.caps.runAdmin(s, """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
${"$"}S ufw delete allow from $added to any port ${f.port} proto tcp >/dev/null 2>&1; echo lp-tidied
""", 30).out }.getOrDefault("")
        // This stays null when the delete didn't report back or the firewall couldn't be read.
        val tidied = if (removeOut.contains("lp-tidied")) runCatching { read(s) }.getOrNull() else null
        // The record is cleared even when removal failed. The message below gives the manual
        // command.
        val cleared = c.settings.copy(stepChoices = c.settings.stepChoices - "${s.id}:sshvpn-added")
        c.updateSettings(cleared)
        return if (tidied == null || tidied.vpnRule) {
            "SSH is open again, but the extra rule for the private network ($added) could not be taken away " +
                "(${if (tidied == null) "the firewall could not be read afterwards" else "it is still listed"})." +
                " It does no harm; remove it with: ufw delete allow from $added to any port ${f.port} proto tcp"
        } else null
    }
}
