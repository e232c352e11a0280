/*
 * Probes each server in turn by asking OVH for its console URL with the account's keys, then
 * stores a label in controller.checkResults under the server id: "OK", "Failed (code)" for an
 * Ovh.Failure, or "Failed (no answer)" for any other exception.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

// One pass over the servers, recording per server whether the account's
//  keys still reach it; clears the checking flag when done.
internal class CheckAccountLoop(
    private val controller: Controller,
    private val mine: List<Server>,
    private val account: ProviderAccount,
    private val keys: OvhKeys,
) {
    suspend operator fun invoke() {
        try {
            for (server in mine) {
                controller.checkResults[server.id] =
                    try {
                        withContext(controller.p.io) {
                            CheckAccountConsoleUrl(controller, account, keys, server).invoke()
                        }
                        "OK"
                    } catch (f: Ovh.Failure) {
                        "Failed (${f.code})"
                    } catch (c: CancellationException) {
                        // Rethrown so that cancellation ends the whole loop, rather than being
                        // recorded as "Failed (no answer)" by the catch below.
                        throw c
                    } catch (e: Exception) {
                        "Failed (no answer)"
                    }
            }
        } finally {
            // This is in finally so the flag is reset even when the loop is cancelled or throws.
            controller.checking = false
        }
    }
}
