package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.ServerStatus

/**
 * The meta chips under the title: disk, then memory, CPU, load, uptime and any unhealthy
 * containers, each chip surfacing only when its [ServerStatus] figure is present.
 */
internal class HealthCardChips(private val st: ServerStatus) {
    @Composable
    operator fun invoke() {
        st.worstDisk?.let { d ->
            MetaChip("Disk ${d.pct}%", LpIcons.drive, tint = chipTint(d.pct))
        }
        st.memUsedPct?.let { m ->
            MetaChip("Memory $m%", LpIcons.activity, tint = chipTint(m))
        }
        st.cpuPct?.let { c ->
            MetaChip("CPU $c%", LpIcons.bolt, tint = chipTint(c))
        }
        st.load1?.let { l ->
            // Load1 is shown raw, as the box reports it, but its colour judges load per core.
            val perCore = st.cpus?.takeIf { it > 0 }?.let { l / it } ?: 0.0
            MetaChip("Load ${Fmt.fixed(l, 1)}", LpIcons.bolt, tint = chipTint((perCore * 100).toInt()))
        }
        st.uptimeSec?.let { u ->
            MetaChip(upShort(u), LpIcons.clock, tint = Lp.cyan)
        }
        if (st.unhealthy > 0) {
            // Singular wording for exactly one container.
            val what = if (st.unhealthy == 1) {
                "1 container unhealthy"
            } else {
                "${st.unhealthy} containers unhealthy"
            }
            MetaChip(what, LpIcons.alert, tint = Lp.red)
        }
    }
}
