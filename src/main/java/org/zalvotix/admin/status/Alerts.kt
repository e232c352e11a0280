package org.zalvotix.admin.status

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.plural

/** What changed between two looks at a server, as notifications. Only changes are raised: a server's
 *  first answer raises nothing, and a problem that stays raises nothing again. */
object Alerts {
    fun diff(name: String, earlier: Snap?, now: Snap): List<Alert> {
        val was = earlier ?: return emptyList()
        val out = ArrayList<Alert>()
        if (now.reach != was.reach) when (now.reach) {
            Reach.UNREACHABLE -> out += Alert(AlertKind.OFFLINE, "$name is offline", "It stopped answering.")
            Reach.WAITING_UNLOCK -> out += Alert(AlertKind.WAITING_UNLOCK, "$name is waiting to be unlocked", "")
            Reach.ONLINE -> if (was.reach == Reach.UNREACHABLE || was.reach == Reach.WAITING_UNLOCK)
                out += Alert(AlertKind.BACK_ONLINE, "$name is back online", "")
            else -> {}
        }
        val st = now.status
        val before = was.status
        if (st != null) {
            if (st.diskFull && before?.diskFull != true)
                out += Alert(AlertKind.DISK_FULL, "$name: disk ${st.worstDisk!!.pct}% full", "On ${st.worstDisk!!.mount}.")
            if (st.restartNeeded && before?.restartNeeded != true)
                out += Alert(AlertKind.RESTART_NEEDED, "$name needs a restart", st.restartReason.orEmpty())
            if (st.unhealthy > 0 && (before?.unhealthy ?: 0) == 0)
                out += Alert(AlertKind.UNHEALTHY, "$name: ${plural(st.unhealthy, "container")} unhealthy", "")
        }
        if (now.ssh == SshMode.KEY_LOCKED && was.ssh != SshMode.KEY_LOCKED)
            out += Alert(AlertKind.KEY_LOCKED, "$name: this device's key is locked", "Unlock LibreVault to log in.")
        if (now.busyFor10Min && !was.busyFor10Min)
            out += Alert(AlertKind.BUSY, "$name has been busy for a while", now.busyBy?.let { "Mostly $it." }.orEmpty())
        return out
    }
}
