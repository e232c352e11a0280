package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

/* LibreBackup's access mode and setup window, read and changed over SSH,
 * and taking a ZalvoTix source off a LibreBackup server.
 */
class BackupAccessHub(private val c: Controller) {
    /* The whole state of one server is written as one map entry. Mutating a
     * value held inside it changes nothing Compose reads, so the screen
     * never updates. */
    val views = mutableStateMapOf<String, AccessView>()

    /* Access mode, the setup settings from the config file and the LAN
     * address, each after its own @@ marker. */
    private val READ =
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; " +
            "export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "echo '@@access'; \$S librebackup access show 2>&1\n" +
            "echo '@@conf'; \$S grep -E '^(SETUP_COMPLETE|SETUP_EXPIRES|SETUP_BIND_WEB)=' " +
            "/etc/backupserver/backupserver.conf 2>/dev/null\n" +
            "echo '@@lan'; ip -4 route get 1.1.1.1 2>/dev/null | sed -n 's/.* src \\([0-9.]*\\).*/\\1/p' | head -1\n" +
            "echo '@@end'\n"

    /* Backup names this will pass to librebackup source remove. */
    private val NAME = Regex("[a-z0-9][a-z0-9-]{1,38}[a-z0-9]")

    /* What disconnecting is doing, in two steps rather than one sentence. */
    internal val steps = mutableStateListOf<LinkStep>()
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var finished by mutableStateOf(false)

    /** null when this login can change things on s, else why it can't. */
    private fun need(s: Server): String? = when {
        !c.hasSsh(s) -> "Needs an SSH login: add one in Edit."
        // Compared with false so that a server whose capabilities aren't known yet isn't blocked.
        c.caps.of(s)?.canAct == false ->
            c.caps.of(s)?.sudoNote ?: "This login can't change things."
        else -> null
    }

    /* --- Reads --- */

    /* The last line that isn't one of its own markers, cut to 160 characters. */
    private fun lastLine(out: String): String? =
        plainText(out).lineSequence().map { it.trim() }
            .filter { it.isNotBlank() && !it.startsWith("bs-rc") }
            .lastOrNull()?.take(160)

    suspend fun read(s: Server) {
        val prev = views[s.id]
        // The previous read and window stay visible while the new read runs.
        views[s.id] = AccessView(prev?.read, busy = true, window = prev?.window)
        val r = c.caps.runAdmin(s, READ, timeoutSec = 40)
        /* 255 is ssh itself rather than anything the command did. */
        val next = (if (r.exit == 255) null else AccessRead.parse(r.out))
            ?.let { AccessView(read = it, window = prev?.window) }
            ?: AccessView(
                prev?.read, bad = true,
                message = if (r.exit == 255) "Couldn't reach ${s.name} over SSH."
                      else "${s.name} didn't answer. It may need a newer LibreBackup.",
                window = prev?.window,
            )
        views[s.id] = next
    }

    /** Reopen the setup window, keep what it reports, then read the state back. */
    suspend fun reopen(s: Server) {
        val blocked = need(s)
        if (blocked != null) {
            // Keeps the last read but drops any open window.
            views[s.id] = AccessView(views[s.id]?.read, bad = true, message = blocked)
            return
        }
        val prev = views[s.id]?.read
        // Any earlier window is dropped: its code is stale once reopen runs.
        views[s.id] = AccessView(prev, busy = true)
        val r = c.caps.runAdmin(
            s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                "\$S librebackup setup reopen 2>&1; echo \"bs-rc=\$?\"\n",
            timeoutSec = 60,
        )
        val out = plainText(r.out)
        val rc = markedRc(out, "bs-rc")
        if (rc != 0) {
            views[s.id] = AccessView(
                prev, bad = true,
                message = lastLine(out) ?: "${s.name} didn't open the setup window.",
            )
            return
        }
        // A field the output lacks comes back as "", so a missing line blanks that field rather
        // than failing the reopen.
        val win = SetupWindow(
            reopenField(out, "Setup wizard"),
            reopenField(out, "Setup code"),
            reopenField(out, "Certificate SHA-256"),
            reopenField(out, "Open until"),
        )
        c.users.log(s, "Opened the LibreBackup setup window again")
        // read() carries the window of the current entry forward, so setting it here keeps the
        // setup code on screen after the read-back.
        views[s.id] = AccessView(prev, message = "The setup window is open again.", window = win)
        read(s) /* the committed change, read back rather than inferred */
    }

    /* The value after "prefix:" at the start of a line, or "" when there's none. */
    private fun reopenField(s: String, prefix: String): String =
        Regex("""(?m)^$prefix:\s*(.+)$""").find(s)?.groupValues?.get(1)?.trim() ?: ""

    suspend fun switchToHome(s: Server, lan: String) {
        val blocked = need(s)
        if (blocked != null) {
            views[s.id] = AccessView(views[s.id]?.read, bad = true, message = blocked)
            return
        }
        // The address is put unquoted into the command, so it is checked before anything runs.
        if (!AccessRead.validAddress(lan)) {
            views[s.id] = AccessView(views[s.id]?.read, bad = true,
                message = "Type this server's address on your home network, like 192.168.1.20.")
            return
        }
        val prev = views[s.id]?.read
        views[s.id] = AccessView(prev, busy = true)
        val r = c.caps.runAdmin(
            s,
            "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                "\$S librebackup access set local --lan-address ${lan.trim()} 2>&1; " +
                "echo \"bs-rc=\$?\"\n",
            timeoutSec = 120,
        )
        val out = plainText(r.out)
        val rc = markedRc(out, "bs-rc")
        if (rc != 0) {
            views[s.id] = AccessView(prev, bad = true,
                message = lastLine(out) ?: "${s.name} didn't change.")
            return
        }
        c.users.log(s, "Put the LibreBackup panel on the home network")
        views[s.id] = AccessView(prev, message = "The panel is on the home network at ${lan.trim()} now.")
        read(s) /* read the committed state back */
    }

    /**
     * Forgets this server's state so the next visit starts with a fresh read.
     */
    fun leave(s: Server) { views.remove(s.id) }

    /**
     * Leaves running alone; it is reset only when disconnect finishes.
     */
    fun resetDisconnect() {
        steps.clear(); message = ""; finished = false
    }

    /** Stops lp backing up and takes it off bs; the backups already made
     *  stay on bs. Returns null when both steps worked, else what went wrong.
     */
    suspend fun disconnect(lp: Server, bs: Server, name: String): String? {
        // These early returns come before the try, so they leave running, finished and the steps
        // untouched.
        if (running) return "Already disconnecting."
        // Only 3 to 40 characters of lowercase letters, digits and hyphens, not starting or ending
        // with a hyphen, are allowed before the name is put between single quotes in the command;
        // "a-b" passes, "ab" and "-ab" fail.
        if (!NAME.matches(name)) return "The backup name isn't one this can remove."
        if (!c.hasSsh(lp) || !c.hasSsh(bs)) return "Both servers need an SSH login here."
        running = true; finished = false; message = ""
        steps.clear()
        for ((id, label) in listOf(
            "unpair" to "Stop backing up from ${lp.name}",
            "remove" to "Take ${lp.name} off ${bs.name}",
        )) steps.add(LinkStep(id, label))
        try {
            // The two steps were just added in this order.
            val (unpairStep, removeStep) = steps[0] to steps[1]
            unpairStep.state = LinkStep.State.WORKING
            val lpRes = c.health.lp(lp, arrayOf("backupserver", "unpair", "--yes"), 120)
            val plain = plainText(lpRes.out)

            // Order matters: a missing CLI and ssh failures are matched before output text, and
            // the old-version phrases before the generic nonzero exit, so an outdated ZalvoTix
            // gets update advice rather than its raw last line.
            val unpairErr: String? = when {
                plain.contains("lp-no-cli") -> "ZalvoTix isn't on ${lp.name}."
                lpRes.exit == 255 -> "Couldn't reach ${lp.name} over SSH."
                lpRes.timedOut || lpRes.exit == 124 ->
                    "${lp.name} took too long."
                "run it in a terminal" in plain || "Unknown option" in plain ->
                    "${lp.name} needs a newer ZalvoTix to do this from the app. Update it first."
                lpRes.exit != 0 -> lastLine(plain) ?: "${lp.name} didn't disconnect."
                else -> null
            }
            if (unpairErr != null) {
                unpairStep.state = LinkStep.State.FAILED; unpairStep.note = unpairErr
                removeStep.state = LinkStep.State.SKIPPED
                // The remove step never ran, and unpair failed, so neither server was changed.
                message = "$unpairErr Nothing was changed."
                return message
            }
            unpairStep.state = LinkStep.State.DONE
            unpairStep.note = if ("not paired" in plain) "It wasn't paired" else "No backups were deleted"

            removeStep.state = LinkStep.State.WORKING
            val rm = c.caps.runAdmin(
                bs,
                "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
                    "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                    "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                    "\$S librebackup source remove '$name' 2>&1; echo \"bs-rc=\$?\"\n" +
                    "\$S systemctl restart backupsink >/dev/null 2>&1; echo restarted\n",
                timeoutSec = 90,
            )
            val rmPlain = plainText(rm.out)
            // The script ends with echo, so its exit code is 0 unless ssh itself fails with 255;
            // only the bs-rc marker tells whether remove worked.
            if (rm.exit != 255 && markedRc(rmPlain, "bs-rc") == 0) {
                removeStep.state = LinkStep.State.DONE
                removeStep.note = "Its backups stay on ${bs.name}"
                c.users.log(lp, "Disconnected from LibreBackup ${bs.name}")
                message = "${lp.name} is disconnected from ${bs.name}. " +
                    "The backups already made stay on ${bs.name}."
                return null
            }
            val removeErr = when (rm.exit) {
                255 -> "Couldn't reach ${bs.name} over SSH."
                else -> lastLine(rmPlain) ?: "${bs.name} didn't remove it."
            }
            removeStep.state = LinkStep.State.FAILED; removeStep.note = removeErr
            // Unpair has already gone through at this point, so the message says what is left on
            // bs and how to remove it by hand.
            message = "${lp.name} no longer backs up to ${bs.name}, but $name " +
                "is still listed on ${bs.name}: $removeErr " +
                "Remove it there with: librebackup source remove $name"
            return message
        } finally {
            running = false; finished = true
            c.backupServers.refresh(bs)
            c.check(lp)
        }
    }
}
