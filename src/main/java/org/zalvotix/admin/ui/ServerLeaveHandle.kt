package org.zalvotix.admin.ui

import androidx.compose.runtime.DisposableEffectResult
import org.zalvotix.admin.app.KeyHealthHub
import org.zalvotix.admin.model.Server

/** Leaves the hub for the server when the screen is disposed. */
class ServerLeaveHandle(private val hub: KeyHealthHub, private val server: Server) :
    DisposableEffectResult {
    override fun dispose() {
        // Runs when the effect leaves composition or its keys change.
        hub.leave(server)
    }
}
