package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.ServerScope
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(private val controller: Controller) {
    val linking: SnapshotStateMap<String, String> = mutableStateMapOf()
    val inventoryErrors: SnapshotStateMap<String, String> = mutableStateMapOf()
    private var lastTryAt = 0L

    fun readAgain() {
        controller.scope.launch { findIp() }
        refresh(force = true)
    }

    // Coming back to the app retries the failed readings, at most once a minute.
    fun onResume() {
        if (inventoryErrors.isNotEmpty() && controller.p.now() - lastTryAt >= 60_000) readAgain()
    }

    // While any reading failed, a changed public address is worth a re-read.
    suspend fun watchNetwork() {
        if (inventoryErrors.isEmpty()) return
        val was = publicIp
        val now = findIp()
        // The first reading (no earlier address) never triggers a refresh; only a real change
        // does.
        if (now != null && was != null && now != was) refresh(force = true)
    }
    fun linkingLine(): String? = linking.values.firstOrNull()

    // After signing in to a provider: read its domains, resume the moves waiting on
    // this link, link domains to servers, read the live facts of the domains it
    // hosts, then check (and where allowed, fix) the records of each server.
    fun afterLink(id: String) {
        controller.scope.launch {
            val label = controller.providers.displayName(id)
            try {
                linking[id] = "Reading your web addresses at $label…"
                host(id)?.let { h -> readInventory(id, h) }
                val entry = ProviderCatalogue.baseId(id)
                // Iterates a copy, since resuming a move can change the moves map.
                moves.toList().forEach { (domain, mv) ->
                    if (mv.phase != MovePhase.NEEDS_LINK) return@forEach
                    // Compares base catalogue ids, so a move waiting on any variant of this
                    // provider resumes.
                    if (mv.copyFrom?.let(ProviderCatalogue::baseId) != entry) return@forEach
                    // A move whose zone is ready resumes at the record review; the rest start over.
                    if (mv.zoneReady) reviewRecords(domain, mv.hostId) else startMove(domain, mv.hostId)
                }
                val settings = ServerScope.linkDomains(
                    controller.servers.toList(), controller.settings,
                    allNames(),
                )
                // Settings are written back only when a different object came back from
                // linkDomains.
                if (settings !== controller.settings) controller.updateSettings(settings)
                // Read the live facts of every domain whose DNS this provider hosts.
                val hits = (inventory[id] ?: emptyList()).filter { it.hostsDns }.map { it.name.lowercase() }
                hits.forEach { live[it] = withContext(controller.p.io) { loadLive(this, it) } }

                // Check each server's records for its linked domains; fix them automatically
                // only where the records step allows it.
                var autoAssured = false
                var resolvable = false
                controller.servers.toList().forEach { s ->
                    val domains = controller.dnsWanted.domainsOf(s).filter { it in hits && controller.dnsWanted.linkedTo(s, it) }
                    if (domains.isEmpty()) return@forEach
                    linking[id] = "Checking records at $label…"
                    val outcome = controller.dnsWanted.check(s)
                    // A non-null outcome means the check did not succeed, so this server gets no
                    // fix.
                    if (outcome != null) return@forEach
                    // Read before apply(), which may change the row states, so a CAA record that
                    // was missing is still seen afterwards.
                    val hadCaa = (controller.dnsWanted.rows[s.id] ?: emptyList()).any { it.edit.type == "CAA" && it.state == CheckState.MISSING }
                    val ctx = StepCtx(controller, s.id)
                    if (Engine.autoFor(DnsRecordsStep, ctx) != null) {
                        linking[id] = "Fixing records at $label…"
                        val err = controller.dnsWanted.apply(s)
                        if (err == null) { resolvable = true; if (hadCaa) autoAssured = true } else controller.say(err, true)
                    }
                }
                // Only one message is shown; the padlock one wins when both apply.
                if (autoAssured) controller.say("Padlock protection added.")
                else if (resolvable) controller.say("Records at $label are fixed.")
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than be recorded as a failed reading, or
                // leaving the screen would leave an error behind.
                throw e
            } catch (e: Exception) {
                inventoryErrors[id] = e.message ?: "Couldn't read the domains."
            } finally {
                // Runs on success, failure and cancellation, so the progress line never outlives
                // this job.
                linking.remove(id)
            }
        }
    }

}
