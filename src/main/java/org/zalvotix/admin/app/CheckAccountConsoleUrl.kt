package org.zalvotix.admin.app

import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

// Reads the console URL for the server; the caller only uses it to see
//  whether the keys still reach this server.
internal class CheckAccountConsoleUrl(
    private val controller: Controller,
    private val account: ProviderAccount,
    private val keys: OvhKeys,
    private val server: Server,
) {
    /**
     * The !! throws when the server has no service name. The loop's generic catch records that as
     * "Failed (no answer)".
     */
    suspend operator fun invoke(): String =
        Ovh.consoleUrl(
            controller.p.crypto,
            controller.p.http,
            account.endpoint,
            keys,
            server.provider.serviceName!!,
        )
}
