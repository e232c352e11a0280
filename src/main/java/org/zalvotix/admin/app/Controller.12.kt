package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshotFlow
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.costs.CostLine
import org.zalvotix.admin.health.Wake
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.status.Alert
import org.zalvotix.admin.status.AlertKind
import org.zalvotix.admin.status.Alerts
import org.zalvotix.admin.status.Busy
import org.zalvotix.admin.status.CpuSample
import org.zalvotix.admin.status.RateLimit
import org.zalvotix.admin.status.ServerStatus
import org.zalvotix.admin.status.Snap
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.unlock.UnlockPanel
import org.zalvotix.admin.vpn.VpnDevice

class Controller(
    private val platform: Platform,
    val ovh: OvhHub,
    private val devices: DevicesHub,
    private val ext: ExtHub,
    private val domains: DomainsHub,
    val costs: CostsHub,
    private val limiter: RateLimit,
    private val scope: CoroutineScope
) {
    // Brings the app window to the front, when the platform can.
    private var bringToFront: (() -> Unit)? = null

    // The servers.
    private val servers = mutableStateListOf<Server>()

    // What each server's last reach check made of it.
    private val reach = mutableStateMapOf<String, Reach>()

    // Servers we are already unlocking with the saved disk password.
    private val autoUnlocking = HashSet<String>()

    // Which servers we expect to be offline right now. Notifying about them is noise.
    private val expectedOffline = HashSet<String>()

    // Last status, SSH mode and CPU samples per server.
    private val status = mutableStateMapOf<String, ServerStatus>()
    private val sshMode = mutableStateMapOf<String, SshMode>()
    private val cpuHistory = mutableStateMapOf<String, List<CpuSample>>()

    // What each server last looked like, so we notify on a change and not on every poll.
    private val snapshotState = HashMap<String, Snap>()

    // Which servers we are turning on.
    val starting = mutableStateMapOf<String, Boolean>()

    var wakeCheckMs: Long = 0L

    /** Remember this answer and say anything it changed. */
    private fun settle(s: Server, reach: Reach) {
        // An answer for a server that has since been removed is dropped, so no snapshot or notice
        // is made for it.
        if (servers.none { it.id == s.id }) return
        val samples = cpuHistory[s.id].orEmpty()
        // Busy counts only while online. The window is at least 90 s or one status interval,
        // whichever is longer: with a 60 s interval it is 90,000 ms, and with 120 s it is 120,000
        // ms.
        val busy = reach == Reach.ONLINE && Busy.sustained(
            samples, platform.now(),
            windowMs = max(90_000L, settings.statusInterval * 1000L)
        )
        val top = if (busy) samples.lastOrNull()?.top else null
        val snap = Snap(reach, status[s.id], sshMode[s.id] ?: SshMode.NOT_TRIED, busy, top)
        weekly.sample(s.id, reach, expectedOffline.contains(s.id))
        // The previous snapshot is replaced before anything is raised, so a change held back below
        // is not raised again on the next poll. On a server's first answer, earlier is null.
        val earlier = snapshotState.put(s.id, snap)
        // A server that just started waiting for its disk password is unlocked right away
        // with the saved one, unless a panel for it is already open.
        val armed = reach == Reach.WAITING_UNLOCK && earlier?.reach != Reach.WAITING_UNLOCK && s.unlock != null &&
                s.id !in autoUnlocking && !notices.hold(s.id) &&
                restartPanel?.serverId != s.id &&
                unlockPanel?.serverId != s.id &&
                unlockMode(s) == StepMode.AUTO && canOneTapUnlock(s)
        if (armed) {
            platform.log("unlock ${s.name}: waiting for its disk password, unlocking with the saved one")
            announceWaiting(s, Alert(AlertKind.WAITING_UNLOCK, "${s.name} is waiting to be unlocked", ""))
        }
        // When armed, announceWaiting has already run, so the diff's own WAITING_UNLOCK is dropped
        // to avoid a second announcement.
        val found = Alerts.diff(s.name, earlier, snap).filterNot { armed && it.kind == AlertKind.WAITING_UNLOCK }
        notifyAbout(s, found)
    }

    /** Raise what the last check turned up. Rate-limited per server and kind. */
    private fun notifyAbout(s: Server, alerts: List<Alert>) {
        if (!settings.notifications) return
        if (alerts.isNotEmpty() && firstRun.holding(s)) {
            platform.log("first run ${s.name}: held back ${alerts.joinToString { it.kind.key }}")
            return
        }
        // While sign-in waits for the vault, a locked key is expected and not raised.
        val named = if (signInWaitsVault(s.id)) {
            alerts.filter { it.kind != AlertKind.KEY_LOCKED }
        } else alerts
        for (a in named) {
            if (a.kind.key in settings.notifyOff) continue
            if (s.id in expectedOffline && (a.kind == AlertKind.OFFLINE || a.kind == AlertKind.BACK_ONLINE)) continue
            // The rate limit is checked before notices.hold, so a held notice still uses up its
            // slot for this server and kind.
            if (!limiter.allow("${s.id}:${a.kind.key}", platform.now())) continue
            if (notices.hold(s.id)) continue
            // With an unlock address, a waiting server goes through announceWaiting, which may
            // start unlocking rather than only notify.
            if (a.kind == AlertKind.WAITING_UNLOCK && s.unlock != null) {
                announceWaiting(s, a)
                continue
            }
            val both = a.kind == AlertKind.WAITING_UNLOCK || a.kind == AlertKind.BACK_ONLINE
            if (both) {
                jobNote(s, "restart", a.title, a.body, a.kind == AlertKind.WAITING_UNLOCK,
                    "Open", { focus(s.id) })
            } else {
                platform.notifier.notify(a.title, a.body, action = "Open".takeIf { both }, handler = { focus(s.id) }.takeIf { both })
            }
        }
    }

    fun unlockMode(s: Server): StepMode {
        // The mode is stored under "<id>:unlock". A missing or unknown name falls back to CHECK.
        val saved = settings.stepModes["${s.id}:unlock"]
        return StepMode.values().firstOrNull { it.name == saved } ?: StepMode.CHECK
    }

    fun setUnlockMode(s: Server, m: StepMode) {
        updateSettings(settings.copy(stepModes = settings.stepModes + ("${s.id}:unlock" to m.name)))
    }

    fun savedUnlockInVault(s: Server): Boolean =
        (s.unlock != null || backupServers.encrypted(s)) && savedUnlock(s)

    /**
     * One-tap needs both an unlock address and a saved password.
     */
    fun canOneTapUnlock(s: Server): Boolean = s.unlock != null && savedUnlock(s)

    fun oneTapUnlock(s: Server, show: Boolean = true) {
        platform.log(
            "unlock ${s.name}: one-tap pressed (show=$show, unlock address=${s.unlock != null}, " +
                    "saved password=${canOneTapUnlock(s)})"
        )
        if (s.unlock == null) return
        if (show) unlock(s) else openUnlock(s)
        // This stops unless opening left an unlock panel for this very server on screen.
        val panel = unlockPanel?.takeIf { it.serverId == s.id } ?: return
        if (!canOneTapUnlock(s)) return
        submitUnlock(s, "")
        watchUnlock(s, panel)
    }

    fun unlockNow(s: Server) {
        if (s.unlock == null) return
        if (canOneTapUnlock(s)) {
            jobNote(s, "restart", "Unlocking ${s.name} with your saved disk password", "", true)
            platform.log("restart ${s.name}: unlock with the saved disk password")
            oneTapUnlock(s)
        } else {
            unlock(s)
            unlockPanel?.takeIf { it.serverId == s.id }?.remember = secretsAvailable
        }
    }

    private fun watchUnlock(s: Server, panel: UnlockPanel) {
        scope.launch {
            // Once this unlock leaves the screen, the next automatic one may run.
            snapshotFlow { unlockPanel }.first { it?.serverId != panel.serverId }
            autoUnlocking.remove(s.id)
        }
    }

    private fun announceWaiting(s: Server, a: Alert) {
        val canOneTap = canOneTapUnlock(s)
        val mode = unlockMode(s)
        // AUTO unlocks without asking. CHECK offers a button. MANUAL, or no saved password, only
        // opens the unlock panel.
        if (canOneTap && mode == StepMode.AUTO) {
            jobNote(
                s, "restart", "Unlocking ${s.name} with your saved disk password",
                "It restarted and asked for its disk password.", true
            )
            // The id is added before unlocking starts, so settle does not arm a second automatic
            // unlock while this one is open.
            autoUnlocking.add(s.id)
            oneTapUnlock(s, false)
        } else if (canOneTap && mode == StepMode.CHECK) {
            jobNote(
                s, "restart", a.title,
                "It restarted and needs its disk password. Unlock now uses the one kept in LibreVault.", true,
                "Unlock now", {
                    oneTapUnlock(s)
                    bringToFront?.invoke()
                }
            )
        } else {
            val body = if (mode == StepMode.MANUAL)
                "It restarted and needs its disk password. Unlock it from its page when you are ready."
            else a.body
            val label = if (mode == StepMode.MANUAL) "Open" else "Unlock"
            jobNote(s, "restart", a.title, body, true, label, {
                focus(s.id)
                openUnlock(s)
            })
        }
    }

    /**
     * An unknown reach counts as not online, so a server never checked can still be woken.
     */
    fun canWake(s: Server): Boolean = Wake.parse(s.wakeMac) != null && reach[s.id] != Reach.ONLINE

    fun wake(s: Server) {
        val mac = Wake.parse(s.wakeMac)
        if (mac == null) {
            say("${s.name} has no network card address. Add it with Edit.", true)
            return
        }
        scope.launch {
            Wake.send(mac)
        }
    }

    /**
     * The preference order is the provider API, then wake, then the panel. It returns null when
     * none applies.
     */
    fun turnOnWay(s: Server, panel: String?): String? = when {
        ovh.canAct(s) -> "api"
        canWake(s) -> "wake"
        panel != null -> "panel"
        else -> null
    }

    fun turnOn(s: Server, way: String, panel: String?) {
        // Opening a panel does not mark the server as starting.
        if (way == "panel") {
            if (panel != null) openUrl(panel)
            return
        }
        if (way == "api") ovh.powerOn(s) else wake(s)
        // The starting flag is cleared after wakeCheckMs whatever happened. With the default of 0
        // it clears almost at once.
        starting[s.id] = true
        scope.launch {
            delay(wakeCheckMs)
            starting.remove(s.id)
        }
    }

    fun focus(id: String) {
        screen = Screen.Home
        select(id)
        bringToFront?.invoke()
    }

    fun openSection(s: Server, sec: ServerSection) {
        val spot = here()
        screen = Screen.Home
        select(s.id)
        section = sec
        // A return spot is pushed only when the view actually moved, so reopening the same place
        // does not stack entries.
        if (!spot.same(here())) pushReturn(spot)
    }

    fun openExtTab(s: Server, id: String) {
        val spot = here()
        screen = Screen.Home
        select(s.id)
        section = ServerSection.OVERVIEW
        extTabState = id
        if (!spot.same(here())) pushReturn(spot)
    }

    fun openExt(id: String, arg: String? = null): Boolean {
        if (ext.page(id) == null) return false
        go(Screen.Ext(id, arg))
        return true
    }

    fun openNeeds(s: Server? = null) {
        go(Screen.NeedsYou(s?.id))
    }

    /**
     * A wide layout shows the selected server, a narrow one the opened server.
     */
    val pageServer: Server?
        get() = servers.firstOrNull { it.id == (if (wide) selected else opened) }

    /**
     * With no servers this is false, not true as all() alone would give.
     */
    val memberMode: Boolean
        get() = servers.isNotEmpty() && servers.all { it.paired?.isMember == true }

    fun unlinkedDomains(): List<DomainRow> = domains.needServer(domains.unlinked())

    /**
     * Left-alone keys carry a "cost:" or "device:" prefix. Domains are not filtered this way.
     */
    fun unlinkedCosts(): List<CostLine> =
        costs.unlinked().filter { "cost:${it.key}" !in settings.leftAlone }

    fun unlinkedDevices(): List<VpnDevice> =
        devices.unlinked().filter { "device:${it.id}" !in settings.leftAlone }

    fun unlinkedCount(): Int = unlinkedDomains().size + unlinkedCosts().size + unlinkedDevices().size

    fun leaveAlone(key: String) {
        if (key !in settings.leftAlone) {
            updateSettings(settings.copy(leftAlone = settings.leftAlone + key))
        }
    }

    fun testNotification() {
        platform.notifier.notify(Brand.name, "Notifications are working.")
    }

    internal fun agentEnvQuiet(): Map<String, String>? {
        // Without the bitwarden agent no variables are added (empty map). With it but no socket
        // found, null is returned instead.
        if (settings.sshAgent != "bitwarden") return emptyMap()
        val socket = platform.launcher.bitwardenSocket()
        return socket?.let { mapOf("SSH_AUTH_SOCK" to it) }
    }
}
