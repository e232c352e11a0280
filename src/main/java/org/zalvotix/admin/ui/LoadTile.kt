package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * Load average against the core count: the fill and its colour follow the load per core,
 * not the raw load.
 */
internal class LoadTile(private val l: Double, private val st: ServerStatus, private val per: Double?) {
    @Composable
    operator fun invoke(m: Modifier) {
        Meter(
            LpIcons.bolt, "Load", Fmt.fixed(l, 2),
            st.cpus?.let { "$it core${if (it == 1) "" else "s"}" },
            per?.toFloat(), fillTint(((per ?: 0.0) * 100).toInt()), m,
        )
    }
}
