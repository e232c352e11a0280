package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VaultLinkRequest

/**
 * Enable their LibreAccount on the LibreVault server.
 */
internal fun vaultLinkRegister(controller: Controller, server: Server, request: VaultLinkRequest) =
    controller.loginRun(server, Commands.librevaultRegister(), request.signup, 100_000)
