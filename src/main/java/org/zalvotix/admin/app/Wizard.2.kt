package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.Purchase
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.server.EncryptSummary

class Wizard(internal val controller: Controller) {
  companion object

  private var encJob: Job? = null

  // The servers known before an order was placed, so that one that turns up later can be told apart.
  internal var orderBefore: Set<String>? = null

  // Whether the server picked last may be the one an unclear order produced.
  private var pickedUnclear = false

  var reinstallPhase by runState(Phase.IDLE)
  var reinstallMessage by runState("")

  /** Whether the server in hand was bought through the account, as opposed to being linked after the fact. */
  var wasBought by runState(false)
  var encPhase by runState(Phase.IDLE)
  var encAt by runState(0)
  var encMessage by runState("")
  var scriptNote by runState<String?>(null)
  var scriptSha by runState<String?>(null)
  var wantsRescuePassword by runState(false)
  var saveDiskPassword by runState(false)
  var diskPasswordNotSaved by runState(false)
  var summary by runState<EncryptSummary?>(null)
  var includeMissing by runState(false)
  val tabIds: SnapshotStateList<String> = mutableStateListOf()
  var viewTab by runState<String?>(null)

  /**
   * Read on each access, so the list follows the provider's encryptsFromHelper flag as it is now.
   */
  val encryptSteps: List<String> get() = if (hub.provider.encryptsFromHelper) when {
    else -> listOf(
      "Check the script's signature",
      "Start a helper and move the disk onto it",
      "Log in to the helper",
      "Encrypt the disk and install Debian 13",
      "Move the disk back and start from it",
      "Check the server's identity",
      "Unlock it",
    )
  } else when {
    else -> listOf(
      "Check the script's signature",
      "Switch to the rescue system",
      "Log in to the rescue system",
      "Encrypt the disk and install Debian 13",
      "Start from the new disk",
      "Check the server's identity",
      "Unlock it",
    )
  }

  var installPhase by runState(Phase.IDLE)
  var installAt by runState(0)
  var installMessage by runState("")
  var forBackup by runState(false)
  var webUrl by runState<String?>(null)

  /**
   * Worked out once when the wizard is made, unlike encryptSteps.
   */
  val installSteps: List<String> = installStepsOf(hub)

  fun start() {
    // Cancel the running encryption before wiping secrets, so it cannot carry on after they are
    // cleared; a failure to close the alphavps connection is ignored so the reset still completes.
    encJob?.cancel()
    wipeSecrets()
    runCatching { controller.alphavps.close() }
    step = WStep.WHERE
    buying = false
    plan = null
    place = null
    quote = null
    purchase = null
    quoteError = null
    buyPhase = Phase.IDLE
    reinstallPhase = Phase.IDLE
    encPhase = Phase.IDLE
    installPhase = Phase.IDLE
    encAt = 0
    installAt = 0
    remoteId = null
    serverId = null
    serverName = ""
    key = null
    wasBought = false
    summary = null
    webUrl = null
    encMessage = ""
    scriptNote = null
    wantsRescuePassword = false
    saveDiskPassword = false
    diskPasswordNotSaved = false
    viewTab = null
    // Open the installer only when it is not already active, so starting again does not open it
    // twice.
    if (!controller.installer.active) {
      controller.installer.open()
    }
    controller.screen = Screen.Wizard
  }

  fun back() {
    when (step) {
      WStep.WHERE -> controller.screen = Screen.Home
      WStep.PLAN, WStep.PICK -> step = WStep.WHERE
      // The old quote is handed to backQuote in the background, and the field is cleared right
      // away so the plan step starts without a quote.
      WStep.BUY -> { quote?.let { controller.scope.launch { backQuote(it) } }; quote = null; step = WStep.PLAN }
      // Going back returns to the step this path came through: buying came from PLAN, linking came
      // from PICK.
      WStep.REINSTALL -> step = if (buying) WStep.PLAN else WStep.PICK
      else -> {}
    }
  }

  fun chooseBuy() { buying = true; step = WStep.PLAN; loadCatalogue(false) }
  fun chooseExisting() {
    buying = false
    step = WStep.PICK
    if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
  }

  fun chooseHost() {
    catalogue = null
    catalogueError = null
    country = null
    plan = null
    place = null
    quote = null
    quoteError = null
    if (buying) loadCatalogue(false)
    else if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote()
  }

  fun loadCatalogue(force: Boolean) {
    // A second call while a fetch is in flight is dropped, even with force set.
    if (catalogueBusy) return
    catalogueBusy = true
    catalogueError = null
    // Host and shop are captured now so the fetch uses the values at the time of the call, even if
    // they change while it runs.
    val subsidiary = this.subsidiary
    val host = this.host
    controller.scope.launch { fetchCatalogue(host, subsidiary, force) }
  }

  fun chooseShop(code: String) {
    // Choosing the shop already in use keeps the loaded catalogue.
    if (code != subsidiary) {
      subsidiary = code
      catalogue = null
      country = null
      loadCatalogue(false)
    }
  }

  fun pickPlan(pl: Plan, pc: Place, onQuote: () -> Unit = {}) {
    plan = pl
    place = pc
    quote = null
    quoteError = null
    quoteLink = null
    val host = this.host
    // Without a connection only an error is set and quoteBusy stays as it was.
    if (!hub.connected) {
      quoteError = "Connect " + host.name + " first: the order is made through your " + host.name + " account."
      return
    }
    quoteBusy = true
    controller.scope.launch { fetchQuote(host, onQuote, pl, pc) }
  }

  fun buyNow() {
    val quote = this.quote ?: return
    // An order is placed only once: not while one runs, after one is done, or once a purchase
    // exists.
    if (buyPhase != Phase.RUNNING && buyPhase != Phase.DONE && purchase == null) {
      // An unclear earlier order blocks a new one until Check settles it.
      if (orderUnclear) {
        buyPhase = Phase.FAILED
        buyMessage = "An earlier order may have gone through. Press Check to look in your " +
          host.name + " account before ordering again."
        return
      }
      val host = this.host
      val hub = this.hub
      // Hosts that install the key at order time need it chosen before ordering.
      if (host.keyAtOrder && key == null) {
        buyPhase = Phase.FAILED
        buyMessage = "Choose the SSH key first: " + host.name + " puts it on the new server."
        return
      }
      buyPhase = Phase.RUNNING
      buyMessage = "Placing the order"
      buyLink = null
      val line = key?.line
      controller.scope.launch { placeOrder(host, hub, quote, line) }
    }
  }

  // A server is new if it is the one the order named, or else one that was not there before.
  internal fun newOne(r: RemoteServer, before: Set<String>, bought: Purchase?): Boolean {
    // An id named by the purchase decides alone; the before set is used only when there is none.
    val wanted = host.newServerId(bought)
    val id = r.id
    return if (wanted != null) id == wanted else id !in before
  }

  fun checkOrder() {
    // Does nothing while an order or a search is already running.
    if (buyPhase == Phase.RUNNING) return
    val host = this.host
    val hub = this.hub
    val purchase = this.purchase
    // Without a list from the order itself, everything known now counts as already there.
    val before = orderBefore
      ?: (hub.remoteList.map { it.id } + controller.servers.mapNotNull { it.provider.serviceName }).toSet()
    buyPhase = Phase.RUNNING
    buyMessage = "Looking for your new server"
    controller.scope.launch { findOrder(hub, purchase, host, before) }
  }

  fun adopt(r: RemoteServer) {
    val provider = hub.providerOf(r) ?: return
    remoteId = r.id
    val server = hub.linked(r)
    if (server != null) {
      val i = controller.servers.indexOfFirst { it.id == server.id }
      // The linked entry keeps its id and name and only takes on the current provider.
      controller.servers[i] = server.copy(provider = provider)
      serverId = server.id
      serverName = server.name
    } else {
      // A blank remote name falls back to the remote id, and an unknown address becomes an empty
      // string.
      val added = Server(id = newId(), name = r.name.ifBlank { r.id }, ip = r.ip ?: "", provider = provider)
      controller.servers.add(added)
      serverId = added.id
      serverName = added.name
    }
    controller.save()
  }

  fun continueFromBuy() {
    loadKeys()
    step = WStep.REINSTALL
  }

  fun pickExisting(r: RemoteServer) {
    // Picking a server that an unclear order may have produced settles that order.
    val unclear = orderUnclear || orderCandidates.any { it.id == r.id }
    pickedUnclear = unclear
    if (unclear) {
      setUnclear(false)
      orderCandidates = emptyList()
    }
    adopt(r)
    // A picked server counts as linked, even when it settles an unclear order.
    wasBought = false
    loadKeys()
    step = WStep.REINSTALL
    reinstallPhase = Phase.IDLE
    reinstallMessage = ""
  }

  fun loadKeys() {
    val list = controller.ssh.offeredKeys().map { KeyChoice(it.label, it.line, it.file, it.fromAgent) }
    keys = list
    // Keep the chosen key while it is still offered, else fall back to the first one.
    if (key == null || list.none { it.line == key?.line }) {
      key = list.firstOrNull()
    }
  }
}
