package org.zalvotix.admin.app

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.status.Ssh
import org.zalvotix.admin.status.SshOutcome

class ServerMoveHub(
    internal val c: Controller,
) {

    /** What one CLI call gave back. */
    class Out(
        /** The raw run. */
        val run: RunResult?,
        /** The structured result, or null when the call wrote none. */
        val obj: JsonObject?,
        /** The last JSON line of the output that is not an event. */
        val line: String,
        /** The connection failed or timed out. */
        val dropped: Boolean,
        /** The output said the CLI is missing on the box. */
        val noCli: Boolean,
    ) { val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok") }

    private var keepDays = 0

    /** Delete the old server. When it is already gone, only the record is dropped. */
    fun deleteOld(id: String, removeNow: Boolean) {
        val move = get(id) ?: return
        val server = server(oldIdOf(move)) ?: run {
            drop(id); return
        }
        c.scope.launch {
            val gone = cmd(server, if (removeNow) listOf("destroy-old", "--yes") else listOf("destroy-old"), 300)
            // The record stays when the link dropped or the CLI is missing, so the delete can be
            // tried again.
            if (!gone.dropped && !gone.noCli) drop(id)
        }
    }

    /** Leave a provision in progress. */
    fun cancel(id: String) {
        val move = get(id) ?: return
        if (running || move.finalStarted) return // the finish has begun, so it can no longer be left
        c.scope.launch {
            val created = server(move.bId)
            // With no new server there is nothing to leave, so only the record is dropped.
            if (created != null) {
                val left = cmd(created, listOf("provision-cancel"), 240)
                if (!left.ok) {
                    c.notices.tell(
                        "The provisioner would not leave the move",
                        "It may be waiting on the cloud, so it is left to settle rather than killed. Nothing old has been touched.",
                    )
                    return@launch
                }
            }
            drop(id)
        }
    }

    /** Remove the new server and forget the move. */
    fun deleteNew(id: String) {
        val move = get(id) ?: return
        server(move.bId)?.let { c.remove(it) }
        drop(id)
    }

    fun remindDue() {
        val now = c.p.now().toLong()
        // A keptUntil of 0 falls outside 1..now, so a move with no date is never reminded.
        moves.forEach { m ->
            if (m.state == "done" && !m.reminded && m.keptUntil in 1..now) {
                // The move is marked reminded before the notice goes out, so each move is told
                // about once.
                put(m.copy(reminded = true))
                c.notices.tell(
                    "The old ${m.name} can go now",
                    "It has been kept for $keepDays days. Delete it when you are sure everything works.",
                )
            }
        }
    }

    // ---------------------------------------------------------------- plumbing

    /** The host, or the route when the host is blank. */
    internal fun hostOf(s: Server): String = s.host.ifBlank { null } ?: s.route

    /** The address when it is a dotted IPv4, else null. */
    private fun ipv4(s: String?): String? = s?.takeIf { it.matches(Regex("""^\d{1,3}(\.\d{1,3}){3}$""")) }

    /** An IPv4 address for the server, else its host name when that looks valid. */
    private fun addressFor(b: Server): String? =
        ipv4(c.dnsWanted.ipOf(b)) ?: b.host.takeIf { it.matches(Regex("""[A-Za-z0-9.-]{3,253}""")) }

    /** Log in as root when root is known to work and the server's user is someone else. */
    private fun login(s: Server): Server =
        if (s.sshUser == "root" || c.caps.rootOk[s.id] != true) s else c.caps.rootTarget(s)

    /** When a stored key is refused, note it and retry once on the plain login. */
    private fun withLogin(t: Server, call: (SshWho) -> RunResult): RunResult {
        val who = c.bank.who(t)
        val result = call(who)
        // The fallback runs only after a stored key was refused, and at most once; a refusal on
        // the plain login is returned as it is.
        if (who != SshWho.Login && Ssh.classify(result.exit, result.err, result.timedOut) == SshOutcome.AUTH) {
            c.enroll.noteKeysRefused(t)
            return call(SshWho.Login)
        }
        return result
    }

    /** Runs a plain script on the server and gives back its output. */
    private suspend fun read(s: Server, line: String, timeout: Int): String = withContext(c.p.io) {
        // This may switch the login to root, and later calls then use that target.
        val target = login(s)
        withLogin(target) { w ->
            c.ssh.run(SshCall(SshTo.OfServer(target), w, "sh -s", MoveCli.plain(line), (timeout + 15) * 1000))
        }.out
    }

    /**
     * The SSH limit is 15 seconds longer than the CLI's timeout, so 300 gives 315000 ms.
     */
    internal suspend fun cmd(s: Server, args: List<String>, timeoutSec: Int, input: String? = null): Out {
        val t = login(s)
        val text = MoveCli.script(args, timeoutSec, input)
        // The script goes on stdin to `sh -s`; when it carries an input, it is sent as a secret.
        return out(withContext(c.p.io) { withLogin(t) { w ->
            if (input != null) c.ssh.runSecret(SshCall(SshTo.OfServer(t), w, "sh -s", null, (timeoutSec + 15) * 1000), text.toCharArray())
            else c.ssh.run(SshCall(SshTo.OfServer(t), w, "sh -s", text, (timeoutSec + 15) * 1000))
        } })
    }

    private fun out(result: RunResult): Out {
        val obj = MoveCli.result(result.out)
        // Event lines are skipped; with no other JSON line, this is the empty string.
        val line = result.out.lineSequence().map { it.trim() }
            .lastOrNull { it.startsWith("{") && !it.contains("\"event\"") } ?: ""
        // OpenSSH exits 255 on its own connection errors, so that code, like a timeout, counts as
        // a dropped link rather than a CLI answer.
        val dropped = result.exit == 255 || result.timedOut
        val noCli = result.out.contains("lp-no-cli")
        return Out(result, obj, line, dropped, noCli)
    }
}
