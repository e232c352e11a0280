/*
 * Reinstalls a server through the hosting provider under a keep-alive hold and records the outcome
 * on the wizard. Success marks the phase done, checkpoints the ENCRYPT step and reloads the
 * server. Provider failures and other errors set FAILED with a message, cancellation is rethrown,
 * and the finally block closes the hold on every path.
 */
package org.zalvotix.admin.model

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.HostHub
import org.zalvotix.admin.app.KeyChoice
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.WStep
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.app.reinstallJob
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider

internal suspend fun Wizard.reinstall(hp: HostingProvider, hb: HostHub, id: String, k: KeyChoice) {
    val name = serverName.ifBlank { "the server" }
    val hold = p.keepAlive.hold("Reinstalling $name", "Waiting for ${hp.name}")
    try {
        // The provider call runs on the IO dispatcher, not the caller's.
        withContext(p.io) { reinstallJob(hp, id, k, this@reinstall, hold) }
        reinstallPhase = Phase.DONE
        reinstallMessage = "Debian is installed"
        checkpoint(WStep.ENCRYPT)
        server?.let { hb.loadOne(it) }
    } catch (e: HostFailure) {
        reinstallPhase = Phase.FAILED
        // Prefer the provider's own words after ": "; otherwise report the code.
        val detail = e.message?.substringAfter(": ", "")?.takeIf { it.isNotBlank() }
        // A message like "x: quota reached" shows "quota reached"; a message without ": " falls
        // back to naming the code.
        reinstallMessage = detail ?: "${hp.name} did not reinstall it (${e.code})."
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        reinstallPhase = Phase.FAILED
        reinstallMessage = "Couldn't reach ${hp.name}."
    } finally {
        hold.close()
    }
}
