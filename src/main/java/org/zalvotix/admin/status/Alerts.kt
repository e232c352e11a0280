package org.zalvotix.admin.status

import org.zalvotix.admin.model.Reach

/**
 * Works out what changed for a server between two checks. Only a change raises an alert: a
 * state that held at the earlier check is not told again.
 */
object Alerts {
    /** A disk this full or more counts as full. */
    const val DISK_FULL_PCT = 90

    /** The alerts for server [name] going from [earlier] (null on its first answer) to [now]. */
    fun diff(name: String, earlier: Snap?, now: Snap): List<Alert> {
        val out = ArrayList<Alert>()
        val was = earlier?.reach
        if (now.reach == Reach.UNREACHABLE && was == Reach.ONLINE)
            out += Alert(AlertKind.OFFLINE, "$name is offline", "It stopped answering.")
        if (now.reach == Reach.ONLINE && (was == Reach.UNREACHABLE || was == Reach.WAITING_UNLOCK))
            out += Alert(AlertKind.BACK_ONLINE, "$name is back online", "It answers again.")
        if (now.reach == Reach.WAITING_UNLOCK && was != Reach.WAITING_UNLOCK)
            out += Alert(AlertKind.WAITING_UNLOCK, "$name is waiting to be unlocked", "It restarted and needs its disk password.")
        if (now.ssh == SshMode.KEY_LOCKED && earlier?.ssh != SshMode.KEY_LOCKED)
            out += Alert(AlertKind.KEY_LOCKED, "The key for $name is locked", "Unlock it to reach $name.")
        if (now.busyFor10Min && earlier?.busyFor10Min != true)
            out += Alert(AlertKind.BUSY, "$name is very busy",
                now.busyBy?.let { "$it has kept it busy for ten minutes." } ?: "It has been busy for ten minutes.")
        val st = now.status ?: return out
        val before = earlier?.status
        val full = st.worstDisk?.takeIf { it.pct >= DISK_FULL_PCT }
        if (full != null && (before?.worstDisk?.pct ?: 0) < DISK_FULL_PCT)
            out += Alert(AlertKind.DISK_FULL, "$name's disk is nearly full", "${full.mount} is ${full.pct}% full.")
        val restart = st.rebootRequired || st.lp?.restartNeeded == true
        if (restart && !(before?.rebootRequired == true || before?.lp?.restartNeeded == true))
            out += Alert(AlertKind.RESTART_NEEDED, "$name needs a restart", "Updates wait for a restart to take effect.")
        val sick = st.docker?.unhealthy ?: 0
        if (sick > 0 && (before?.docker?.unhealthy ?: 0) == 0)
            out += Alert(AlertKind.UNHEALTHY, "Something is wrong on $name",
                if (sick == 1) "One app reports a problem." else "$sick apps report a problem.")
        return out
    }
}
