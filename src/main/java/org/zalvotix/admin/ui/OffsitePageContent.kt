/*
 * Lists the given servers as radio rows with a hint line below, for choosing which server it goes
 * on. Each row's subtitle is the server's host, or "Server" when the host is blank.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.model.Server

/**
 * own holds the chosen server's id, or an empty string for none; the caller owns this state and
 * reads the choice back from it.
 */
private class OffsitePageContent(
    private val hosts: List<Server>,
    private val own: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
    CardTitle(LpIcons.Server, "Put it on")
    VSpace(6)
    // Tapping the selected server again clears the choice.
    hosts.forEach { srv ->
        RadioRow(own.value == srv.id, srv.name,
            srv.host.ifBlank { "Server" }, srv) {
            own.value = if (own.value == srv.id) "" else srv.id
        }
    }
    VSpace(6)
    NoteLine("Or pick none and do it by hand on another machine.",
        Lp.Muted, LpIcons.InfoCircle)
    }

}
