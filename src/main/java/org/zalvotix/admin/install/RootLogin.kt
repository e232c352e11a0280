package org.zalvotix.admin.install

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Passwords
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * Root login and its password: makes sure this device can log in as root,
 * and makes a root password, hands it to LibreVault and sets it on the server.
 */
object RootLogin {
    const val PW_FOR = "the hosting company's web console"

    /** Tries at setting the password LibreVault holds before giving up. */
    const val ROOT_SET_TRIES = 3

    /** Gap between tries at setting the password LibreVault holds, doubling
     *  each time. */
    const val ROOT_SET_WAIT_MS = 60_000L

    /**
     * Stored as "set" or "made", then tries, then the time from p.now(), joined by colons.
     */
    class RootMark(val set: Boolean, val tries: Int, val at: Long)

    /** Keeps password making to one run at a time. */
    private val lock = Mutex()

    /** Whether this step applies: an admin server that is reachable, on a
     *  device that can run ssh. */
    fun applies(x: StepCtx): Boolean =
        admin(x) && reachable(x) && x.c.p.device.canRunSsh

    /** The root password LibreVault holds for this server. */
    private fun keptPw(ctx: StepCtx, server: Server): String? =
        ctx.c.secrets.get(SecretKind.ROOT_PASSWORD, server.id)

    /** Whether this device logs in as root: from the probe when the server's
     *  ssh user isn't root, else from this computer's key for the server.
     *  Null when LibreVault is closed. */
    fun adminOk(x: StepCtx): Boolean? {
        val server = x.server ?: return false
        // Only a probe result of true counts. A server never probed counts as no.
        if (server.sshUser != "root") return x.c.caps.rootOk[server.id] == true
        if (!x.c.secretsAvailable) return null
        return x.c.enroll.serverKey(server) != null
    }

    /** Whether a root password for this server is kept. Null while that
     *  can't be told yet. */
    fun passwordKept(x: StepCtx): Boolean? {
        val server = x.server ?: return false
        if (!x.c.secretsAvailable) return null
        val ls = x.c.p.serverSecrets
        // Any store other than LibreVault answers directly from the kept password.
        if (ls !is LibreVaultSecrets) return keptPw(x, server) != null
        x.c.refreshVaultFact(SecretKind.ROOT_PASSWORD, server.id)
        val vf = x.c.vaultFacts.get(SecretKind.ROOT_PASSWORD, server.id)
        // Null while LibreVault's fact for this server is not known.
        return vf?.held
    }

    /** Makes sure this device logs in as root. Null means it does; anything
     *  else is the line to show. */
    suspend fun ensureAdmin(x: StepCtx, progress: (String) -> Unit = {}): String? {
        val server = x.server ?: return "There is no server yet."
        if (server.sshUser == "root") {
            if (!x.c.secretsAvailable) return LibreVaultNeeded.line(x.c.secrets.status)
            progress("Making the key and proving it")
            return x.c.enroll.ensureServerKey(server, byTap = !x.background)
        }
        progress("Trying root's login")
        val ok = x.c.caps.probeRoot(server, true)
        if (ok) return null
        return "${server.name} didn't accept this device's key for root. " +
            "On the server run: zalvotix security ssh devices"
    }

    /** Makes the root password for this server, hands it to LibreVault and
     *  sets it, logging every step and the outcome. Null on success. */
    suspend fun makePassword(x: StepCtx, replace: Boolean, progress: (String) -> Unit = {}): String? {
        val s = x.server?.name ?: "?"
        val log: (String) -> Unit = { m -> x.c.p.log("root password $s: $m"); progress(m) }
        x.c.p.log("root password $s: starting (replace=$replace, background=${x.background}, LibreVault=${x.c.secrets.status.name.lowercase()})")
        val fail = makePasswordInner(x, replace, log)
        // "made and kept" is also logged when a settled password needed nothing.
        x.c.p.log("root password $s: ${fail ?: "made and kept"}")
        return fail
    }

    /**
     * The lock covers the checks as well as the making, so two callers can't both see no password
     * and make two.
     */
    private suspend fun makePasswordInner(ctx: StepCtx, replace: Boolean, progress: (String) -> Unit): String? = lock.withLock {
        val server = ctx.server ?: return "There is no server yet."
        if (!ctx.c.secretsAvailable) return LibreVaultNeeded.line(ctx.c.secrets.status)
        val kept = keptPw(ctx, server)
        val mark0 = rootMark(ctx, server)
        // settled: a kept password with no mark, or one that was seen to be set
        if (kept != null && !replace && (mark0 == null || mark0.set)) return null
        // a password handed to LibreVault but not yet seen set on the server
        // is set again, with a growing wait between tries
        if (mark0 != null && !mark0.set && !replace) {
            if (kept == null) return "A root password was made for ${server.name} and handed to LibreVault, but LibreVault does not give it back yet. Nothing was changed; it is looked at again later."
            if (mark0.tries >= ROOT_SET_TRIES) return "${server.name} has not taken the root password LibreVault holds after ${mark0.tries} tries. Nothing was changed; use Change the root password when ${server.name} is reachable."
            val wait = ROOT_SET_WAIT_MS shl mark0.tries
            if (ctx.c.p.now() - mark0.at < wait) return "Setting the root password on ${server.name} is waiting before it is tried again."
            progress("Setting the password LibreVault holds, again")
            return setRoot(ctx, server, kept, mark0.tries, progress, kept)
        }
        // LibreVault has not spoken yet: "no password" is not an answer
        if (kept == null && !replace && !ctx.c.secrets.isAbsent(SecretKind.ROOT_PASSWORD, server.id))
            return "LibreVault has not said whether it holds a root password for ${server.name}. Nothing was changed; it is looked at again later."
        // unattended never replaces
        if (ctx.background && kept != null) return "A root password is only changed when you ask for it."
        // Null, where it can't be told, counts as not logging in.
        if (adminOk(ctx) != true) return if (ctx.server?.sshUser == "root")
            "This computer's key for root isn't in LibreVault yet, so the root password can't be set. Allow ${Brand.name} in LibreVault and try again."
        else "This device doesn't log in as root yet."
        progress("Making the new password")
        val newPw = Passwords.generate(ctx.c.p.crypto, 24)
        // the mark is written before the password is handed over or set
        setRootMark(ctx, server, RootMark(set = false, tries = 0, at = ctx.c.p.now()))
        progress("Handing it to LibreVault")
        if (!ctx.c.secrets.save(SecretKind.ROOT_PASSWORD, server.id, newPw)) {
            // The save failed, so the mark goes. Otherwise the next run would wait forever for a
            // password LibreVault never got.
            setRootMark(ctx, server, null)
            return LibreVaultNeeded.line(ctx.c.secrets.status)
        }
        ctx.c.secretsRev++
        return setRoot(ctx, server, newPw, tries = 0, progress, restore = kept)
    }

    /** Storage key of the mark that records whether the password LibreVault
     *  holds was seen to be set, and how many times it was tried. */
    private fun markKey(s: Server) = "lp.rootpw.${s.id}"

    internal fun rootMark(ctx: StepCtx, s: Server): RootMark? {
        // A mark that can't be read counts as no mark.
        val v = try { ctx.c.p.secrets.get(markKey(s)) } catch (_: Throwable) { null } ?: return null
        val parts = v.split(':')
        // Any other shape counts as no mark. A bad number reads as 0, and an at of 0 means the
        // wait has already passed.
        if (parts.size != 3) return null
        return RootMark(
            set = parts[0] == "set",
            tries = parts[1].toIntOrNull() ?: 0,
            at = parts[2].toLongOrNull() ?: 0,
        )
    }

    private fun setRootMark(ctx: StepCtx, s: Server, m: RootMark?) {
        try {
            if (m == null) ctx.c.p.secrets.delete(markKey(s))
            else ctx.c.p.secrets.put(markKey(s), "${if (m.set) "set" else "made"}:${m.tries}:${m.at}")
        } catch (_: Throwable) {}
    }

    /** Puts [pw] on root and reads the answer back, asking once more when
     *  the answer is not clear. The mark records whether it was set. */
    private suspend fun setRoot(ctx: StepCtx, s: Server, pw: String, tries: Int, progress: (String) -> Unit, restore: String?): String? {
        progress("Setting it on ${s.name}")
        val target = ctx.c.caps.rootTarget(s)
        suspend fun run() = withContext(ctx.c.p.io) {
            ctx.c.ssh.run(SshCall(
                to = SshTo.OfServer(target), who = ctx.c.bank.who(target),
                command = "chpasswd && echo lp-rootpw-ok",
                stdin = "root:$pw\n", timeoutMs = 30_000,
            ))
        }
        // Success needs both exit 0 and the marker in the output.
        fun ok(r: RunResult) = r.exit == 0 && r.out.contains("lp-rootpw-ok")
        // a failing exit with output is a refusal; a timeout, ssh's 255 or
        // silence is no clear answer
        fun refused(r: RunResult) =
            !r.timedOut && r.exit != 255 && r.exit != 0 && (r.err.isNotBlank() || r.out.isNotBlank())
        var r = run()
        if (ok(r)) {
            setRootMark(ctx, s, RootMark(set = true, tries = tries, at = ctx.c.p.now()))
            return null
        }
        // no clear answer: ask once more
        if (!refused(r)) {
            progress("No clear answer; asking again")
            r = run()
            if (ok(r)) {
                setRootMark(ctx, s, RootMark(set = true, tries = tries, at = ctx.c.p.now()))
                return null
            }
        }
        setRootMark(ctx, s, RootMark(set = false, tries = tries + 1, at = ctx.c.p.now()))
        // LibreVault already holds what will be set again
        return if (refused(r))
            "${s.name} didn't take the root password yet. The one LibreVault holds is kept and set again later; nothing new is made."
        else "${s.name} gave no clear answer, so it isn't known whether it has the root password LibreVault holds. It is set again later; nothing new is made."
    }

    /** Makes sure of root's login and, once it works, of a root password
     *  kept in LibreVault. */
    suspend fun work(x: StepCtx, progress: (String) -> Unit = {}): ActResult {
        if (!applies(x)) return ActResult.Ok()
        if (x.c.sshMode[x.serverId] != SshMode.OK) return ActResult.Ok()
        val server = x.server ?: return ActResult.Ok()
        // in the background, only a server whose facts are confirmed is acted on
        if (x.background && !x.c.factsConfirmed(server)) return ActResult.Ok()
        var msg = ""
        // Null, meaning LibreVault is closed, does not lead to ensureAdmin.
        if (adminOk(x) == false) {
            ensureAdmin(x, progress)?.let { return workStop(x, it) }
            msg = "Root login works"
        }
        // the password is made only once root can log in
        if (x.c.secretsAvailable && adminOk(x) == true && passwordKept(x) == false) {
            makePassword(x, replace = false, progress = progress)?.let { return workStop(x, it) }
            return ActResult.Ok("Root password made and kept in LibreVault")
        }
        return ActResult.Ok(msg)
    }

    /**
     * A message that LibreVault is only waiting becomes NeedsKeeper, and anything else is a
     * failure.
     */
    private fun workStop(ctx: StepCtx, s: String) =
        if (LibreVaultNeeded.isWaiting(ctx.c, s)) ActResult.NeedsKeeper(s) else ActResult.Failed(s)
}
