/*
 * Runs hub.check for one server and writes its outcome into the error and busy states.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.model.Server

private suspend fun checkWanted(
  hub: DnsWantedHub, server: Server,
  err: MutableState<String>, busy: MutableState<Boolean>,
) {
  // A null result from the hub becomes an empty string, clearing any earlier error.
  err.value = hub.check(server) ?: ""
  busy.value = false
}
