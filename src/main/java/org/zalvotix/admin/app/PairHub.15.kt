package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.AppTile
import org.zalvotix.admin.oneapp.DashboardLink
import org.zalvotix.admin.oneapp.Dashboards
import org.zalvotix.admin.oneapp.DeviceRow
import org.zalvotix.admin.ui.ServerAppIcons

class PairHub(
  internal val controller: Controller,
  /** Server id → its apps' dashboard links. */
  private val dashboards: SnapshotStateMap<String, List<DashboardLink>>,
  /** Server id → the signed-in devices. */
  private val devices: SnapshotStateMap<String, List<DeviceRow>>,
  /** Server ids whose load is still running. */
  val loading: SnapshotStateMap<String, Boolean>,
  /** Server ids already swept by autoRemoveOwnCopies. */
  private val autoCleaned: HashSet<String>,
) {
  /** Loads a paired server's data in the background; a load already running is not started twice. */
  fun load(s: Server) {
    val paired = s.paired ?: return
    // The flag is set before launching, so a second call made before the load ends returns here.
    if (loading[s.id] == true) return
    loading[s.id] = true
    controller.scope.launch {
      try {
        withContext(controller.p.io) {
          // Member accounts skip the device fetch but still pass through the loading flag.
          if (!paired.isMember()) fetchDevices(s, paired)
        }
      } finally {
        // Cleared in finally so a failed or cancelled load does not block later loads.
        loading.remove(s.id)
      }
    }
  }

  /** Fetch app icons from this server and remember outcomes; offline results retry later. */
  internal fun loadIcons(s: Server, list: List<AppTile>) {
    val wanted = ServerAppIcons.wanted(s.id, list)
    // At most 24 icons per call.
    for (row in wanted.take(24)) {
      // Non-offline errors store a null icon, so that row counts as settled.
      when (val r = onServer(s) { a, k, srv -> api.appIcon(a, k, row.app, srv) }) {
        is AppResult.Ok -> ServerAppIcons.store(s.id, row, r.value)
        is AppResult.Err ->
          if (r.offline) ServerAppIcons.retryLater(s.id, row.app)
          else ServerAppIcons.store(s.id, row, null)
      }
    }
  }

  /** Other device rows on a server that carry the current device's label; the current
   * device and the paired one are left out. */
  fun oldCopies(s: Server): List<DeviceRow> {
    val mine = s.paired ?: return emptyList()
    val list = devices[s.id] ?: return emptyList()
    // Which device is THIS app's current one: prefer the server's own mark, fall
    // back to the login's recorded device.
    val me = list.firstOrNull { it.current }
      ?: list.firstOrNull { it.id == mine.deviceId }
      ?: return emptyList()
    // The label the current device goes by; a blank one matches nothing.
    val login = me.label.takeIf { it.isNotBlank() }?.let { setOf(it) } ?: emptySet()
    return list.filter {
      // Rows marked current and the login's recorded device are both excluded. A blank label gives
      // an empty set, so every row is filtered out.
      it.id != me.id && it.id != mine.deviceId && !it.current &&
        it.label in login
    }
  }

  /** The old copies (see [oldCopies]) that share the current device's platform. */
  fun ownCopies(s: Server, list: List<DeviceRow>? = devices[s.id]): List<DeviceRow> {
    val mine = s.paired ?: return emptyList()
    list ?: return emptyList()
    val me = list.firstOrNull { it.current }
      ?: list.firstOrNull { it.id == mine.deviceId }
      ?: return emptyList()
    // A current device with no platform yields nothing, so rows of unknown platform are never
    // auto-revoked.
    val platform = me.platform?.takeIf { it.isNotBlank() } ?: return emptyList()
    return oldCopies(s).filter { it.platform == platform }
  }

  /** Revokes this app's own copies on a server, for non-member accounts only and at
   * most once per server; the first failed revocation ends the pass. */
  internal fun autoRemoveOwnCopies(s: Server) {
    val mine = s.paired ?: return
    if (mine.isMember()) return
    // Each server is swept at most once.
    if (!autoCleaned.add(s.id)) return
    // The id is recorded before the list is checked, so a call made while the device list is still
    // empty uses up this server's one sweep.
    val targets = ownCopies(s).ifEmpty { return }
    var removed = 0
    for (d in targets) {
      when (onServer(s) { a, k, srv -> api.revokeDevice(a, k, d.id, srv) }) {
        is AppResult.Ok -> removed++
        is AppResult.Err -> break
      }
    }
    // Reload the device list only after at least one revocation.
    if (removed > 0) {
      // A failed reload keeps the old list in place.
      onServer(s) { a, k, srv -> api.devices(a, k, srv) }.okOrNull?.let { devices[s.id] = it }
    }
  }

  /** Removes the old copies of this device in the background and reports back to [done]. */
  fun removeOldCopies(s: Server, done: (removed: Int, error: String?) -> Unit) {
    // Taken now, so the removal works on the rows the user saw, not a later reload.
    val stale = oldCopies(s)
    controller.scope.launch { removeCopies(stale, s, done) }
  }

  fun signOutDevice(s: Server, id: String) {
    controller.scope.launch {
      when (val r = withContext(controller.p.io) { signOutRequest(s, id) }) {
        is AppResult.Err -> controller.say(r.message, true)
        is AppResult.Ok -> {
          load(s)
          controller.say("That device was signed out.")
        }
      }
    }
  }

  fun changePassword(
    s: Server,
    current: String,
    new: String,
    done: (error: String?) -> Unit,
  ) {
    controller.scope.launch {
      val result = withContext(controller.p.io) { changePasswordRequest(s, current, new) }
      val failure = result is AppResult.Err
      // The sign-on state is updated with the new password only after the server accepted it.
      if (!failure) controller.sso.afterPassword(s, new)
      done(if (result is AppResult.Err) result.message else null)
    }
  }

  fun openTile(s: Server, t: AppTile) {
    t.address?.let { controller.openWeb(s, it, t.title) }
  }

  /** One dashboard = one tab: an open tab with a session is focused instead of
   * opening a duplicate. */
  fun openDashboard(s: Server, d: DashboardLink, start: Boolean = false) {
    val key = Dashboards.key(s.id, d.id)
    // Tabs without a session are not reused; a fresh one is opened instead.
    val open = controller.openTabs().firstOrNull { it.dashboard == key && it.session != null }
    if (open != null) {
      // Already open: bring it to the front.
      if (start) open.start = true
      // In the wide layout the tab is shown through the home screen for its server.
      if (controller.wide) {
        controller.screen = Screen.Home
        controller.select(s.id)
        controller.activeTab = open.id
      } else controller.showTab(open)
      return
    }
    // If no tab opened, no tab is marked.
    if (!controller.openWeb(s, d.url, d.name)) return
    // Mark the newest unmarked tab on this URL as this dashboard so it is found next time.
    controller.openTabs().asReversed().firstOrNull { it.url == d.url && it.dashboard == null }
      ?.let {
        it.dashboard = key
        it.start = start
      }
  }

  /** Whether [url] is the dashboard the start-up would open. */
  fun isStartDashboard(url: String?): Boolean {
    return url != null && startWanted() &&
      (Dashboards.atStart(
        true, controller.settings.startDashboard, controller.servers, startLists(),
      ) as? Dashboards.Start.Open)?.at?.dash?.url == url
  }

  /** Opens the start dashboard, marked as the start tab, when one is wanted. */
  fun startForNextTime() {
    if (!startWanted()) return
    (Dashboards.atStart(true, controller.settings.startDashboard, controller.servers, startLists()) as? Dashboards.Start.Open)
      ?.let { openDashboard(it.at.server, it.at.dash, start = true) }
  }
}
