package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.StepResult

/*
 * SshKeyOnly: switches a server's SSH to key-only logins behind a safety timer.
 *
 * Before the change, SSH's settings are copied aside and a watcher script is
 * started on the server with setsid, so it outlives our SSH session. After
 * the change, a fresh login has to succeed; if it does, a marker file tells
 * the watcher the change is confirmed. Otherwise the settings are put back,
 * either at once or by the watcher when its timer runs out.
 */
/**
 * Shell script that puts SSH's settings back after [sec] seconds unless the
 * "ok" marker exists; with the argument "now" it puts them back at once.
 */
fun keyOnlyWatcher(id: String, sec: Int) = """
#!/bin/sh
# Written by ZalvoTix admin: puts SSH's settings back unless the change is confirmed in time ("now" puts them back at once).
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH
D=/run/lp-sshkeys-$id
[ "${'$'}1" = now ] || sleep $sec
[ -e "${'$'}D/done" ] && exit 0
if [ "${'$'}1" != now ] && [ -e "${'$'}D/ok" ]; then echo confirmed > "${'$'}D/status"; touch "${'$'}D/done"; exit 0; fi
touch "${'$'}D/done"
cp -a "${'$'}D/sshd_config" /etc/ssh/sshd_config || { echo restore-failed > "${'$'}D/status"; exit 1; }
rm -rf /etc/ssh/sshd_config.d
[ -d "${'$'}D/sshd_config.d" ] && cp -a "${'$'}D/sshd_config.d" /etc/ssh/sshd_config.d
if sshd -t; then (systemctl reload ssh || systemctl reload sshd || service ssh reload) >/dev/null 2>&1; echo restored > "${'$'}D/status"; else echo restore-failed > "${'$'}D/status"; fi
"""

/**
 * Returns null on success, otherwise a message that tells the user what happened.
 */
suspend fun AdoptHub.hardenKeyOnly(target: Server): String? {
    val server = fresh(target)
    // Five random bytes give ten hex characters. The mask keeps a negative byte such as -1 as "ff"
    // rather than a sign-extended value.
    val id = c.p.crypto.randomBytes(5)
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    val undoSec = keyOnlyUndoSec
    val dir = "/run/lp-sshkeys-$id"
    val start = c.p.now()
    // Probe for root access if admin rights aren't known yet.
    if (!c.caps.canAdmin(server)) c.caps.probeRoot(server)

    // Snapshot SSH's settings and start the watcher (sudo -n unless already root).
    val arm = withContext(c.p.io) {
    c.caps.runAdmin(
        server,
        """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$dir
${'$'}S mkdir -p "${'$'}D" && ${'$'}S chmod 700 "${'$'}D" && ${'$'}S cp -a /etc/ssh/sshd_config "${'$'}D/sshd_config" || { echo lp-arm-failed; exit 0; }
[ -d /etc/ssh/sshd_config.d ] && ${'$'}S cp -a /etc/ssh/sshd_config.d "${'$'}D/sshd_config.d"
${'$'}S sh -c 'umask 077; cat > "${'$'}0"' "${'$'}D/restore.sh" <<'LP_KEYONLY_END'
${keyOnlyWatcher(id, undoSec)}
LP_KEYONLY_END
( ${'$'}S setsid sh "${'$'}D/restore.sh" </dev/null >/dev/null 2>&1 & )
${'$'}S test -s "${'$'}D/sshd_config" && ${'$'}S test -s "${'$'}D/restore.sh" && echo lp-armed
""",
        40,
    )
    }
    // The arm script exits 0 even when it fails, so only the lp-armed text proves the snapshot and
    // watcher exist. At this point sshd_config is untouched.
    if (!arm.out.contains("lp-armed")) return "Couldn't save the server's SSH settings and arm the safety timer, so nothing was changed."

    // The change itself.
    val (run, err) = withContext(c.p.io) {
        runScript(server, listOf("--step", "ssh-hardening", "--json"), rootFirst = true)
    }
    val parsed = run?.let { StepResult.parse(it.out) }
    if (run == null || parsed == null || !parsed.ok) {
        // Restore even when the script refused, since a failing step may already have edited the
        // config.
        val restored = restoreNow(this, server, dir)
        return if (run != null && parsed != null) {
            "The script said no: ${parsed.note.ifBlank { "see the server's log" }}. Nothing that was working has been removed."
        } else {
            "${err ?: "The script gave no clear answer"}. " +
                if (restored) "SSH's settings were put back as they were."
                else "The safety timer on ${server.name} puts SSH's settings back by itself within ${minutesWord(undoSec)} if it was changed."
        }
    }

    // Drop the cached connection so the login below has to pass the new settings.
    runCatching { c.ssh.closeConnection(fresh(server), false) }
    val (probe, perr) = withContext(c.p.io) { login(fresh(server), "echo LIBREADMIN_OK") }
    val loginOk = probe != null && probe.out.contains("LIBREADMIN_OK")
    // The limit is undoSec * 700, so 120 seconds gives 84000: seven tenths of the timer if now()
    // counts milliseconds. The rest is margin for writing the ok marker before the watcher wakes.
    if (!loginOk || c.p.now() - start > undoSec * 700L) {
        val reason = if (!loginOk) "${Brand.name} could not log in again after the change (${perr ?: "no answer"})" else "The change took too long to prove safely"
        val restored = restoreNow(this, server, dir)
        return if (restored) "$reason, so SSH's settings were put back as they were."
        else "$reason. The safety timer on ${server.name} puts SSH's settings back by itself within ${minutesWord(undoSec)}. Use Get me back in if it does not."
    }

    // Confirm the change to the watcher and check the final state.
    val confirmed = withContext(c.p.io) {
    c.caps.runAdmin(
        fresh(server),
        """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$dir
${'$'}S touch "${'$'}D/ok" && ${'$'}S test -e "${'$'}D/ok" && echo lp-marker-ok
${'$'}S cat "${'$'}D/status" 2>/dev/null
${'$'}S sshd -T 2>/dev/null | grep -i '^passwordauthentication' 
""",
        40,
    )
    }
    // The marker only counts if the watcher has not fired yet. Once it has, the status file reads
    // "restored" or "restore-failed" and the ok file is ignored.
    if (confirmed.out.contains("lp-marker-ok") && !confirmed.out.contains("restored") && !confirmed.out.contains("restore-failed")) {
        return if (Regex("(?im)^passwordauthentication\\s+yes").containsMatchIn(confirmed.out))
            "SSH was changed and ${Brand.name} can still log in, but ${server.name} still accepts passwords. Look at its SSH settings."
        else null
    }
    // The login was proved, but the watcher's timer ran out first and already undid the change.
    if (confirmed.out.contains("restored")) {
        return "The change was proved, but not in time: the safety timer had already put SSH's settings back. Nothing is changed."
    }
    // This covers a missing marker or a status of restore-failed. In the second case the watcher's
    // done file is already there, so running it with "now" exits at once and this returns false.
    val restored = restoreNow(this, server, dir)
    return if (restored) "The change could not be confirmed on ${server.name}, so SSH's settings were put back as they were."
    else "The change could not be confirmed on ${server.name}. The safety timer puts SSH's settings back by itself within ${minutesWord(undoSec)}."
}

/**
 * Restore SSH's settings on the spot. Returns true only if the watcher's
 * status then says "restored".
 */
private suspend fun restoreNow(hub: AdoptHub, server: Server, dir: String): Boolean = try {
    val out = withContext(hub.c.p.io) {
    hub.c.caps.runAdmin(
        server,
        """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${'$'}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
D=$dir
${'$'}S sh "${'$'}D/restore.sh" now </dev/null >/dev/null 2>&1; ${'$'}S cat "${'$'}D/status"
""",
        40,
    )
    }
    // The watcher is one-shot through its done file. A second run changes nothing, so this is true
    // only if some run already wrote "restored".
    out.out.contains("restored")
} catch (_: Throwable) { false }

/**
 * One minute is always added, so 120 seconds reads "3 minutes" and 30 seconds reads "1 minute".
 * The wait is never understated.
 */
fun minutesWord(sec: Int): String {
    val m = sec / 60 + 1
    return "$m minute${if (m == 1) "" else "s"}"
}
