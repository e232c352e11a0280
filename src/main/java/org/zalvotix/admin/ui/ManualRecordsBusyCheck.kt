package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.model.Server

/** Checks the wanted records of the server, then clears the busy flag. */
class ManualRecordsBusyCheck(
    private val hub: DnsWantedHub,
    private val server: Server,
    private val busy: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hub.check(server)
        // Runs only after hub.check returns, so busy stays true for the whole check.
        busy.value = false
    }
}
