package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi

/**
 * Asks OVH for a key limited to one zone and hands it to a server linked to the domain, so that
 * the server can manage the DNS of that zone.
 */
class DnsForApps(private val c: Controller) {

    private var job: Job? = null
    /** The consumer key from the last request, kept so that the hand-over can be retried. */
    private var pendingKey: String? = null
    /** The domain [pendingKey] was asked for. */
    private var pendingFor: String? = null

    /** Where the page to approve the key is, for a button that opens it again. */
    var validationUrl: String? = null
        private set

    val phase = mutableStateMapOf<String, ZonePhase>()
    val message = mutableStateMapOf<String, String>()
    /** The zone state the server reports, by domain. */
    val zone = mutableStateMapOf<String, OvhZoneGrant.ZoneState?>()
    /** The records of each domain's zone, as listed by its server. */
    val records = mutableStateMapOf<String, OvhZoneGrant.Records>()

    /** Whether a listing of records is running. */
    var recordsBusy by mutableStateOf(false)

    fun phaseOf(d: String) = phase[d] ?: ZonePhase.IDLE
    /**
     * These three phases mean a request is under way for the domain.
     */
    fun busy(d: String) = phaseOf(d).let { it == ZonePhase.ASKING || it == ZonePhase.WAITING || it == ZonePhase.HANDING }

    /** The home server of the domain, or else its first one, if it has a working login; otherwise null. */
    fun serverFor(d: String): Server? {
        val row = c.domains.row(d) ?: return null
        // Only a server with a working login is returned; the other servers are not tried.
        return (row.home ?: row.servers.firstOrNull())?.takeIf { c.hasSsh(it) }
    }

    /** Whether OVH is connected and holds the DNS of the domain. */
    fun ovhHoldsIt(d: String): Boolean {
        if (!c.ovh.connected) return false
        val row = c.domains.row(d)
        if (row?.editHost == "ovh") return true
        // Otherwise OVH has to list the domain as one whose DNS it hosts.
        return c.domains.inventory["ovh"].orEmpty().any { it.name == d && it.hostsDns }
    }

    private fun say(domain: String, p: ZonePhase, text: String = "") {
        phase[domain] = p
        message[domain] = text
    }

    /** Runs [cmd] on the server with [stdin].
     *  @return the output, or why there is none. */
    private fun run(server: Server, cmd: String, stdin: String?, ms: Int): Pair<String?, String?> {
        val r = c.loginRun(server, cmd, stdin, ms)
        // A null first part means the login failed; the second part then says why.
        return if (r.first == null) null to r.second else r.first!!.out to null
    }

    /** Reads whether the zone is managed by the server. */
    fun loadZone(d: String) {
        val server = serverFor(d) ?: return
        val zoneName = OvhZoneGrant.zoneOf(d) ?: return
        c.scope.launch {
            val cut = withContext(c.p.io) {
                runCatching { run(server, OvhZoneGrant.zonesCommand(), null, 30000) }.getOrNull()
            }
            val out = cut?.first ?: return@launch
            // If the output can't be parsed, the known state is kept. If no zone matches, null is
            // stored.
            OvhZoneGrant.parseZones(out)?.let { online -> zone[d] = online.firstOrNull { it.zone == zoneName } }
        }
    }

    /**
     * Asks OVH for a key limited to the zone of the domain, waits for it to be approved, then hands it
     * to the server over its stdin.
     */
    fun start(d: String) {
        if (busy(d)) return
        val zone = OvhZoneGrant.zoneOf(d)
        if (zone == null) {
            say(d, ZonePhase.FAILED, "That is not a domain name this can use.")
            return
        }
        val server = serverFor(d)
        if (server == null) {
            say(d, ZonePhase.FAILED, "No server with a working login is linked to this domain.")
            return
        }
        // When this returns false, nothing is shown here and the phase stays unchanged.
        if (!c.ovh.needKeeper()) return
        val ids = c.ovh.account ?: return
        val keys = c.keysOf(ids) ?: return

        // The old key is dropped first, so a retry can never hand over a key from an earlier
        // request.
        pendingKey = null
        pendingFor = null
        say(d, ZonePhase.ASKING, "Asking OVH for a key for $zone only…")
        // One job serves every domain, so starting here cancels whatever ran before, for any
        // domain.
        job?.cancel()
        job = c.scope.launch {
            try {
                val request = withContext(c.p.io) {
                    // The request goes out without a consumer key; the key it returns is the one
                    // that gets approved and handed over.
                    OvhApi(c.p.crypto, c.p.http, ids.endpoint, keys.copy(ck = ""), c.p.now)
                        .requestCredential(OvhZoneGrant.rules(zone))
                }
                pendingKey = request.consumerKey
                pendingFor = d
                validationUrl = request.validationUrl
                say(d, ZonePhase.WAITING, "Approve the key on OVH's page, then come back.")
                c.openUrl(request.validationUrl, true)

                // Polling and the hand-over both use the new zone-limited key, not the account's
                // own one.
                if (waitForApproval(d, ids.endpoint, keys.copy(ck = request.consumerKey))) {
                    handOver(d, zone, server, ids.endpoint, keys.copy(ck = request.consumerKey))
                }
            }
            catch (e: Ovh.Failure) {
                say(d, ZonePhase.FAILED, "OVH would not start it (" + (if (e.code > 0) e.code else "no answer") + "). Check OVH in Providers.")
            }
            catch (e: CancellationException) { throw e }
            catch (_: Exception) { say(d, ZonePhase.FAILED, "Couldn't reach OVH.") }
        }
    }

    /** Polls OVH until the key is approved, refused or expired, or the wait runs out. */
    private suspend fun waitForApproval(domain: String, endpoint: String, mine: OvhKeys): Boolean {
        val api = OvhApi(c.p.crypto, c.p.http, endpoint, mine, c.p.now)
        var answered = 0L
        // The wait counts only the delays, not the time each poll takes, so it can run longer than
        // waitMs. maxOf keeps the loop ending even if pollMs is zero. Example: pollMs 5000 and
        // waitMs 60000 allow up to 13 polls. The loop also stops as soon as the phase leaves
        // WAITING, for instance after cancel removes it.
        while (phaseOf(domain) == ZonePhase.WAITING && answered <= c.ovh.waitMs) {
            // A failed poll counts as no answer yet, so the wait goes on.
            val status = (try { withContext(c.p.io) { api.currentCredential() } } catch (_: Exception) { null })?.status
            when (status) {
                "validated" -> return true
                "refused", "expired" -> {
                    forget()
                    say(domain, ZonePhase.FAILED, if (status == "refused") "OVH says the request was refused. Try again."
                                                  else "The request ran out of time. Try again.")
                    return false
                }
            }
            delay(c.ovh.pollMs); answered += maxOf(c.ovh.pollMs, 1L)
        }
        // A wait that was cancelled or ended in another phase is left as it is; only one still
        // waiting is marked failed.
        if (phaseOf(domain) == ZonePhase.WAITING) {
            forget(); say(domain, ZonePhase.FAILED, "Nothing was approved in time. Try again.")
        }
        return false
    }

    private suspend fun handOver(domain: String, zone: String, server: Server, endpoint: String, mine: OvhKeys) {
        say(domain, ZonePhase.HANDING, "Giving the key to ${server.name}…")
        // The approval page is no longer needed once the key is approved.
        validationUrl = null
        val payload = OvhZoneGrant.payload(endpoint, mine.ak, mine.secret, mine.ck)
        val cut = withContext(c.p.io) {
            runCatching { run(server, OvhZoneGrant.addCommand(zone), payload, 90000) }
                .getOrElse { null to "Couldn't reach ${server.name}." }
        }
        val (out, err) = cut
        // Any secret in the server's answer is scrubbed before it is shown.
        val speaks = OvhZoneGrant.parseAdd(out ?: return say(domain, ZonePhase.FAILED, OvhZoneGrant.scrub(err ?: "Couldn't reach ${server.name}.", mine.ak, mine.secret, mine.ck)), mine.ak, mine.secret, mine.ck)
        when (speaks) {
            is OvhZoneGrant.Added.Ready -> {
                // Once the server has the key, it is forgotten so it cannot be handed over again.
                forget()
                say(domain, ZonePhase.DONE, "${server.name} now manages the DNS of $zone at OVH.")
                loadZone(domain)
                c.say("${server.name} can now manage $zone at OVH.")
            }
            is OvhZoneGrant.Added.Failed -> say(domain, ZonePhase.FAILED, speaks.words)
        }
    }

    /** Has the server try again with the key it already has, without asking OVH for one more. */
    fun retryHandOver(d: String) {
        val held = pendingKey
        // A held key is kept for one domain only. For any other domain, the whole request starts
        // again.
        if (held == null || pendingFor != d) { start(d); return }
        val zone = OvhZoneGrant.zoneOf(d) ?: return
        val server = serverFor(d) ?: return
        val ids = c.ovh.account ?: return
        val keys = c.keysOf(ids) ?: return
        job?.cancel()
        job = c.scope.launch { handOver(d, zone, server, ids.endpoint, keys.copy(ck = held)) }
    }

    fun canRetry(d: String) = pendingKey != null && pendingFor == d && phaseOf(d) == ZonePhase.FAILED

    /** Opens the page to approve the key again. */
    fun reopenValidation() { validationUrl?.let { c.openUrl(it, true) } }

    fun cancel(d: String) {
        job?.cancel()
        forget()
        phase.remove(d); message.remove(d)
    }

    private fun forget() { pendingKey = null; pendingFor = null; validationUrl = null }

    /** Reads what the zone holds, through the server linked to the domain. */
    fun listRecords(d: String) {
        val server = serverFor(d) ?: return
        val zone = OvhZoneGrant.zoneOf(d) ?: return
        // Only one listing runs at a time, across all domains.
        if (recordsBusy) return
        recordsBusy = true
        c.scope.launch {
            try {
                val cut = withContext(c.p.io) {
                    runCatching { run(server, OvhZoneGrant.recordsCommand(zone), null, 60000) }
                        .getOrElse { null to "Couldn't reach ${server.name}." }
                }
                val (out, err) = cut
                val got = out?.let { OvhZoneGrant.parseRecords(it) }
                if (got != null) { records[d] = got; message[d] = "" }
                else message[d] = err ?: (out?.let { (OvhZoneGrant.parseAdd(it) as? OvhZoneGrant.Added.Failed)?.words })
                    ?: "${server.name} could not list the records."
            } finally { recordsBusy = false }
        }
    }
}
