package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * The per‑domain DNS view — the engine's records, read from the domain's
 * server over SSH.
 *
 * The engine is asked for `dns records list --all --json`, can add what is
 * missing, set the zone's mode, and move the zone to another provider with
 * `dns move <domain> --to <new> --check | --yes | --status | --back`.
 */
class DnsZoneHub(private val c: Controller) {

    /** The zone as the engine reports it, keyed by zone. */
    val docs = mutableStateMapOf<String, ZoneDoc>()

    /** A zone the engine did not answer for, with the reason, keyed by zone. */
    val failed = mutableStateMapOf<String, String>()

    /** A zone being read or synced. */
    val busy = mutableStateMapOf<String, Boolean>()

    /** The last move report for a zone, keyed by zone. */
    internal val moves = mutableStateMapOf<String, MoveDoc>()

    /** A move step is running, keyed by zone; the value names the verb, so the
     *  person sees which phase they are in. */
    val moveBusy = mutableStateMapOf<String, String>()

    /**
     * The server to read DNS from — the domain's home server, or its only
     * server. Null when there is none, it cannot be reached over SSH, or it is
     * a paired member.
     */
    fun serverOf(domain: String): Server? {
        val d = c.domains.row(domain) ?: return null
        // With several servers and no home, there is no server to read from.
        val home = d.home ?: d.servers.singleOrNull() ?: return null
        // A server whose paired value is null counts as not a member.
        return home.takeIf { c.hasSsh(it) && it.paired?.isMember != true }
    }

    /**
     * Runs the engine as the zalvotix user: directly through runuser when already root,
     * otherwise through sudo -n, which fails instead of prompting. Stdin from /dev/null keeps a
     * prompt from hanging the call. The args are pasted in unquoted, so callers pass only values
     * filtered by safe() or by the provider filter.
     */
    private fun cmd(args: String) =
        "if [ \"\$(id -u)\" = 0 ]; then runuser -u zalvotix -- zalvotix $args; " +
            "else sudo -n runuser -u zalvotix -- zalvotix $args; fi 2>/dev/null </dev/null"

    /**
     * An exception or a missing output both come back as null, so callers treat "threw" and "no
     * answer" alike.
     */
    private suspend fun run(s: Server, args: String, ms: Long): String? =
        withContext(c.p.io) {
            runCatching { c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), cmd(args), null, ms.toInt())) }
                .getOrNull()?.out
        }

    /**
     * Lowercases, then allows only a-z, 0-9, dot and hyphen, 3 to 253 characters. "Example.COM"
     * becomes "example.com", and "a b.com" gives null, which makes every caller return early.
     */
    private fun safe(d: String): String? =
        d.lowercase().takeIf { it.matches(Regex("[a-z0-9.-]{3,253}")) }

    /**
     * Read the zone. A failed read says so by name ([failed]) instead of
     * showing an old answer.
     */
    fun load(domain: String) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        if (busy[d] == true) return
        // Set before launching, so a second call made before the coroutine starts is refused.
        busy[d] = true
        c.scope.launch {
            val out = run(s, "dns records list --all --zone $d --json", 90_000L)
            val doc = out?.let { ZoneDoc.parse(it) }
            if (doc != null) {
                docs[d] = doc; failed.remove(d)
            } else {
                // Name the failure, do not pretend the zone is empty.
                failed[d] = "${s.name} could not list the records (it may be older than ZalvoTix 0.10.113)."
            }
            busy.remove(d)
        }
    }

    /**
     * How much this person lets ZalvoTix change this domain's DNS — the
     * word the engine stores per zone.
     */
    fun setMode(domain: String, mode: StepMode) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        // Explicit word, not the mode's name.
        val word = when (mode) {
            StepMode.AUTO -> "automatic"
            StepMode.CHECK -> "check"
            StepMode.MANUAL -> "manual"
        }
        c.scope.launch {
            val out = run(s, "dns zone mode $d $word --json", 30_000L)
            // Cleared before load(), because load() returns at once while busy is set for this
            // zone.
            busy.remove(d)
            if (out == null) {
                failed[d] = "${s.name} did not answer, so it isn't known whether the mode changed. The list below is read again."
            }
            // Read the list again whether or not the call answered.
            load(d)
        }
    }

    /** Add what is missing, then read what is there. */
    fun addMissing(domain: String) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        busy[d] = true
        c.scope.launch {
            val out = run(s, "dns records sync --zone $d --json", 120_000L)
            // Cleared first for the same reason, so load() is not skipped by its own guard.
            busy.remove(d)
            // Re-read for the CURRENT state — the sync report says what it did,
            // the zone is what is actually there now.
            load(d)
            if (out == null) {
                failed[d] = "${s.name} did not answer, so it isn't known which records were added. The list was read again; what shows as missing is still to do."
            }
        }
    }

    /**
     * Move the zone to another provider. These are the building blocks,
     * exposed one by one.
     */
    fun moveCheck(domain: String, to: String) =
        move(domain, "dns move ${safe(domain)} --to ${to.filter { it.isLetterOrDigit() || it == '-' }} --check --json", "Checking", 120_000L)
    /**
     * When safe() fails, the args hold the text "null", but move() checks safe() again and returns
     * before anything runs.
     */
    fun moveYes(domain: String, to: String) =
        move(domain, "dns move ${safe(domain)} --to ${to.filter { it.isLetterOrDigit() || it == '-' }} --yes --json", "Moving", 600_000L)
    fun moveStatus(domain: String) =
        move(domain, "dns move ${safe(domain)} --status --json", "Checking", 90_000L)
    fun moveBack(domain: String) =
        move(domain, "dns move ${safe(domain)} --back --yes --json", "Putting it back", 300_000L)

    private fun move(domain: String, args: String, word: String, ms: Long) {
        val s = serverOf(domain) ?: return
        val d = safe(domain) ?: return
        moveBusy[d] = word
        c.scope.launch {
            // If no report came back, ask the engine for the move's status.
            var doc = MoveDoc.parse(run(s, args, ms) ?: "")
            // The status fallback is skipped when the step was already --status, so the same call
            // is never repeated.
            if (doc == null && !args.contains("--status")) {
                doc = MoveDoc.parse(run(s, "dns move $d --status --json", 90_000L) ?: "")
            }
            // Say so plainly rather than render an empty card.
            moves[d] = doc ?: MoveDoc(
                false, "", "${s.name} did not answer, so it isn't known whether the move happened. Press Check status when it answers.",
                "unavailable", null, null, null, null, null, emptyList(), emptyList(),
            )
            moveBusy.remove(d)
            // A finished or reverted move has changed the zone, so read its
            // records again.
            if (moves[d]?.state in setOf("done", "reverted", "propagating")) load(d)
        }
    }

    /** The offer is remembered once per domain. */
    fun offerHidden(domain: String): Boolean =
        c.settings.stepChoices["dnsoffer:$domain"] == "hidden"

    fun hideOffer(domain: String) {
        c.updateSettings(c.settings.copy(
            stepChoices = c.settings.stepChoices + ("dnsoffer:$domain" to "hidden")
        ))
    }

    /** Required records the engine reports missing, as (zone, name) pairs. */
    fun missingLines(): List<Pair<String, String>> =
        docs.values.flatMap { doc ->
            doc.records.filter { it.required == true && it.state == "missing" }
                .map { doc.zone to it.fqdn(doc.zone) }
        }
}
