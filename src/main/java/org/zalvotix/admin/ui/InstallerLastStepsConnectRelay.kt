/*
 * Submits the installer's relay step by working out which join code and relay host to use, then
 * running ConnectStep and advancing the installer when it finishes. If viaServer matches the id of
 * one of our servers, the hub supplies "code@host" and the typed code and relay values are
 * ignored. Otherwise the typed values are used unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.install.ConnectStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

internal suspend fun connectRelaySubmit(
    mine: List<Server>,
    hub: ConnectHub,
    relayServer: Server,
    actor: Actor,
    ctx: StepCtx,
    code: MutableState<String>,
    relay: MutableState<String>,
    viaServer: MutableState<String>,
    installer: Installer,
) {
    var usingCode = code.value
    var relayhost = relay.value
    // When one of our servers is chosen, it hands out "code@host"
    mine.firstOrNull { it.id == viaServer.value }?.let { ours ->
        val fromOurServer = hub.codeFrom(ours, relayServer)
        // A null code stops the submit, shows the hub's message as the actor's error and runs no
        // step.
        if (fromOurServer == null) {
            actor.error = hub.message
            return
        }
        usingCode = fromOurServer.substringBefore(delimiter = '@')
        relayhost = fromOurServer.substringAfter(delimiter = '@', missingDelimiterValue = ours.host)
    }
    actor.run(
            choice = StepChoice(
                    values = mapOf("code" to usingCode, "relay" to relayhost),
                    id = "own",
                    label = "Relay",
                ),
            x = ctx,
            step = ConnectStep,
        ) {
        ok -> installer.advance()
    }
}
