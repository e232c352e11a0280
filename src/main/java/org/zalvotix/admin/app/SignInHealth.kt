package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.PanelSession
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Repairs a paired device's sign-in over SSH, and falls back to asking ZalvoTix
 *  over SSH for a panel session when the direct sign-in fails. */
internal class SignInHealth(
    private val c: Controller,
    private val pair: PairHub,
) {
    /** Per server id: when a repair was last tried. */
    private val lastTry = HashMap<String, Long>()

    /**
     * The whole id must match: "d_" and exactly eight lowercase hex digits, nothing before or
     * after.
     */
    private val deviceRx = Regex("""d_[0-9a-f]{8}""")

    /** Only a non-member pairing with a well-formed device id and an SSH way in can be
     *  repaired over SSH. */
    private fun canTry(s: Server): Boolean {
        val p = s.paired ?: return false
        if (p.isMember || !deviceRx.matches(p.deviceId)) return false
        return c.hasSsh(s)
    }

    // ---- SSH repair ----

    /** Run one ZalvoTix command over SSH and read its JSON answer. A missing CLI or
     *  an unreadable answer fails as "old_server"; an answer with `ok: false` fails with
     *  the server's own code and message. */
    private fun viaSsh(s: Server, vararg words: String): AppResult<JsonObject> {
        // The SSH call waits 45 s, 15 s longer than the command's own 30 s limit, so the command
        // can time out and still answer.
        val r = c.ssh.run(SshCall(
            to = SshTo.OfServer(s), who = c.bank.who(s),
            command = "sh -s", stdin = LpCli.script(arrayOf(*words), timeoutSec = 30), timeoutMs = 45_000))
        val name = s.name
        // OpenSSH exits 255 for its own failures, so a command that exits 255 is also read as an
        // SSH failure.
        if (r.timedOut || r.exit == 255) {
            // An authentication or host key complaint means SSH refused; anything else counts as no answer.
            val refused = "denied" in r.err.lowercase() || "publickey" in r.err.lowercase() ||
                "host key" in r.err.lowercase()
            return if (refused) AppResult.Err("ssh_refused",
                "$name doesn't accept this device's SSH key.")
            else AppResult.Err("ssh_down", "$name didn't answer on SSH.", offline = true)
        }
        // This marker is checked before parsing, so a missing CLI gets its own message rather than
        // the generic update one.
        if (r.out.contains("lp-no-cli")) return AppResult.Err("old_server",
            "ZalvoTix wasn't found on $name over SSH.")
        val obj = LpCli.json(r.out) ?: return AppResult.Err("old_server",
            "$name needs a ZalvoTix update before this device can sign itself back in.")
        // Only an explicit `ok: false` fails; a missing or non-boolean `ok` passes through as
        // success.
        if ((obj["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
            // A code of 30 characters or more is replaced by "error".
            val code = ((obj["code"] as? JsonPrimitive)?.contentOrNull)?.takeIf { it.length < 30 } ?: "error"
            val detail = ((obj["error"] as? JsonPrimitive)?.contentOrNull) ?: "$name refused."
            return AppResult.Err(code, detail)
        }
        return AppResult.Ok(obj)
    }

    /** Ask the server over SSH to re-issue this device's key, and adopt it into the local
     *  pairing. Nothing is adopted unless the answer carries a key of the expected shape,
     *  this device's id, and (when given) the server id this device was paired with. */
    fun repair(s: Server): AppResult<Unit> {
        val p = s.paired ?: return AppResult.Err("not_paired",
            "This server isn't paired.")
        if (!canTry(s)) return AppResult.Err("ssh_down",
            "This computer has no SSH way into ${s.name}.")
        val obj = when (val r = viaSsh(s, "app", "pair", "repair", "--json", "--device", p.deviceId, "--via", "ssh")) {
            is AppResult.Ok -> r.value
            is AppResult.Err -> return r
        }
        fun str(e: JsonElement?) = (e as? JsonPrimitive)?.contentOrNull
        val key = str(obj["key"])
        val serverId = str((obj["server"] as? JsonObject)?.get("id"))
        val deviceId = str((obj["device"] as? JsonObject)?.get("id"))
        // The key must be "lpd_", eight hex digits, "_", then 20 to 80 of [A-Za-z0-9_-]. A missing
        // or empty server id is accepted, but a different one is not.
        if (key == null || !Regex("""lpd_[0-9a-f]{8}_[A-Za-z0-9_-]{20,80}""").matches(key) ||
            deviceId != p.deviceId || (!serverId.isNullOrEmpty() && serverId != p.serverId))
                return AppResult.Err("other_server",
                    "${s.name} didn't answer as the server this device was paired with.")
        // The key is adopted first; the stored issue is cleared and the addresses refreshed only
        // after it.
        pair.storeKey(p.serverId, key)
        pair.issue.remove(s.id)
        adoptWays(s, obj)
        return AppResult.Ok(Unit)
    }

    /** Take the HTTP(S) addresses the server listed (at most six) and the pins that belong
     *  to them into the stored pairing, replacing the old ones. */
    private fun adoptWays(s: Server, obj: JsonObject) {
        // Only a scheme plus host characters passes, so any path or query rejects the address.
        // Duplicates go before the cap, so up to six distinct addresses remain.
        val ways = (obj["addresses"] as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .filter { it.matches(Regex("""https?://[A-Za-z0-9.\-\[\]:]{1,262}""")) }
            .distinct().take(6)
        // An answer with no usable address keeps the old addresses and pins.
        if (ways.isEmpty()) return
        val pins = (obj["pins"] as? JsonObject).orEmpty()
            .mapNotNull { (k, v) ->
                val pin = (v as? JsonPrimitive)?.contentOrNull
                    ?.takeIf { it.matches(Regex("""[0-9a-f]{64}""")) }
                pin?.let { k to it }
            }
            .filter { it.first in ways }.toMap()
        val all = c.servers
        val i = all.indexOfFirst { it.id == s.id }
        // The server is looked up again by id; if it is no longer listed (index -1), nothing
        // changes.
        val cur = all.getOrNull(i) ?: return
        val p = cur.paired ?: return
        // Nothing is saved when both lists are unchanged.
        if (p.addresses == ways && p.pins == pins) return
        all[i] = cur.copy(paired = p.copy(addresses = ways, pins = pins, lastWay = null))
        c.save()
    }

    // ---- SSH sign-in ----

    /** Ask ZalvoTix over SSH for a panel session for this device at the host of
     *  [address]. */
    fun sshSession(s: Server, address: String): AppResult<PanelSession> {
        val p = s.paired ?: return AppResult.Err("not_paired", "This server isn't paired.")
        if (!canTry(s)) return AppResult.Err("ssh_down",
            "This computer has no SSH way into ${s.name}.")
        val host = address.substringAfter("://").substringBefore('/')
        if (!LpCli.plain(host) || host.startsWith("-"))  // a leading dash would be read as a flag
            return AppResult.Err("error", "That address can't be asked for over SSH.")
        val obj = when (val r = viaSsh(s, "webui", "session", "--json", "--device", p.deviceId, "--host", host,
            "--via", "ssh")) {
            is AppResult.Ok -> r.value
            is AppResult.Err -> return r
        }
        val token = (obj["token"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        if (token.isBlank()) return AppResult.Err("error", "${s.name} gave no session.")
        return AppResult.Ok(PanelSession(
            token,
            (obj["host"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
            ((obj["expiresIn"] as? JsonPrimitive)?.longOrNull) ?: 0L,
            ((obj["gate"] as? JsonObject)?.get("url") as? JsonPrimitive)?.contentOrNull
                ?.takeIf { it.startsWith("https://") },   // only an https gate address is kept
        ))
    }

    /** Whether the answer was a rate limit. */
    private fun busy(e: AppResult.Err) = e.status == 429 || e.code == "slow_down" ||
        e.code == "rate_limited" || e.message.contains("Too many requests", ignoreCase = true)

    /** The codes where a repaired key is worth a retry. */
    private fun stale(code: String?) = code == "device_revoked" || code == "no_key"

    /** Whether a failed direct sign-in may be retried over SSH. */
    private fun eligible(s: Server, r: AppResult<PanelSession>): Boolean =
        r is AppResult.Err && r.code !in setOf("not_panel", "slow_down", "pin_mismatch", "no_pin") && canTry(s)

    /** One plain-language line for when both the direct sign-in and SSH failed, built
     *  from what both attempts said. */
    fun explain(s: Server, first: AppResult.Err, ssh: AppResult.Err): String {
        val n = s.name
        // A rate limit on either attempt outranks every other explanation.
        if (busy(first) || busy(ssh))
            return "$n is busy with this device's requests right now. Wait a minute, then try again."
        // The direct answer was "not a panel": say why it was unreachable, plus what SSH said unless SSH was down.
        if (first.code == "not_panel" && ssh.code != "webui_down")
            return pair.unreachableWords(s, first) +
                if (ssh.code == "ssh_down") "" else " SSH didn't mend it either: ${ssh.message.trimEnd('.')}."
        return when (ssh.code) {
            "device_gone" -> "$n signed this device out. Pair it again from $n (Connect the app)."
            "ssh_refused" -> "$n won't sign this device in, and doesn't accept its SSH key. " +
                "Pair this device again from $n (Connect the app)."
            "webui_down" -> "$n's control panel isn't running, so nobody can sign in right now. " +
                "Look at it on the Health page, or restart it with: zalvotix webui repair"
            // An offline direct attempt means neither way reached the server.
            "ssh_down" -> if (first.offline)
                "Couldn't reach $n, by the app or on SSH. Check that it is on and that this " +
                    "device can reach it, then try again."
                else "$n won't sign this device in, and it didn't answer on SSH either. " +
                    "Check that it is on and reachable, then try again."
            "no_ssh_key" -> "$n won't sign this device in, and has no SSH key for it. " +
                "Pair this device again from $n (Connect the app)."
            "old_server" -> "$n won't sign this device in. Update ZalvoTix on it (over " +
                "SSH: zalvotix update), or pair this device again."
            else -> "$n won't sign this device in (${first.message})" +
                " and SSH couldn't mend it (${ssh.message}). Pair this device again from $n (Connect the app)."
        }
    }

    // ---- shared panel entry ----

    /** Open the server's panel: sign in directly, and on an eligible failure repair a
     *  stale key and retry once, then ask for a session over SSH. [only] limits the
     *  attempt to one address. */
    fun panel(s: Server, only: String? = null): PanelOpen {
        val (tried, first) = pair.panelVia(s, only)
        val address = tried
        val r = first
        if (r !is AppResult.Ok && eligible(s, r)) {
            val failed = r as AppResult.Err
            // A stale key gets one SSH repair, then one more direct try.
            val repaired = stale(failed.code) && repair(s) is AppResult.Ok
            if (repaired) {
                val (again, retried) = pair.panelVia(s, only)
                // If the retry also fails, its result is dropped and the SSH session is tried. The
                // first failure stays the one reported.
                if (retried is AppResult.Ok) return PanelOpen(again, retried, repaired = true)
            }
            // SSH is asked about the picked address, else the one tried, else the first panel address known.
            val target = only ?: tried ?: pair.panelWays(s).firstOrNull()
            // With no address known, SSH is not asked and the first failure is returned.
            if (target == null) return PanelOpen(null, r)
            return when (val ss = sshSession(s, target)) {
                is AppResult.Ok -> PanelOpen(target, ss, repaired = repaired, viaSsh = true)
                is AppResult.Err -> PanelOpen(null, r, problem = explain(s, failed, ss))
            }
        }
        return PanelOpen(address, r)
    }

    /** Repair the server's sign-in over SSH, at most once every ten minutes per server.
     *  Returns true when a repair succeeded. */
    fun repairIfStale(s: Server): Boolean {
        if (!canTry(s)) return false
        val now = c.p.now()
        // 600 000 ms is ten minutes. A server never tried counts from 0.
        if (now - (lastTry[s.id] ?: 0L) < 600_000L) return false
        // The time is stored before repairing, so a failed repair also waits the full ten minutes.
        lastTry[s.id] = now
        if (repair(s) !is AppResult.Ok) return false
        c.say("Sign-in to ${s.name} was repaired")
        return true
    }
}
