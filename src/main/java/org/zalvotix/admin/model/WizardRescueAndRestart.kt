/*
 * Calls the provider's rescue with the key's line for the remote id, then restarts it.
 */
package org.zalvotix.admin.model

import org.zalvotix.admin.app.KeyChoice
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.provider.HostingProvider

internal suspend fun Wizard.rescueAndRestart(hp: HostingProvider, k: KeyChoice) {
    hp.rescue(remoteId!!, true, k.line)
    hp.restart(remoteId!!)
}
