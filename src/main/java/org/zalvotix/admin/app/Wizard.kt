package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.WizardResume
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.model.reinstall as reinstallOn
import org.zalvotix.admin.model.rescueAndRestart
import org.zalvotix.admin.model.rescueShell as rescueShellAt
import org.zalvotix.admin.model.resume as resumeRun
import org.zalvotix.admin.model.startEncrypt as startEncryptOn
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.OvhCatalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.KeepAlive
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.Helper
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.Purchase
import org.zalvotix.admin.provider.Quote
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.RescueLogin
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.EncryptSummary
import org.zalvotix.admin.server.Minisign
import org.zalvotix.admin.unlock.UnlockPhase

/**
 * The add-a-server flow. Routes onto the hosting backend chosen by the installer.
 */
class Wizard(internal val c: Controller) {
    internal val controller: Controller get() = c
    companion object {
            const val BACKUP_SERVER_INSTALL = "curl -fsSL https://downloads.example/backup | bash"
            const val MAX_PASSPHRASE_PROMPTS = 6
            const val TYPED_UNLOCK = "typed"
            // Longest pause between two unlock polls, in milliseconds.
            private const val POLL_CAP = 500L
            // How long waitUnlocked waits for the disk to unlock, in milliseconds.
            private const val UNLOCK_BUDGET = 240_000L
        }

    internal var diskPw: CharArray? = null
    private var encJob: Job? = null
    internal var hold: KeepAlive.Hold? = null
    internal var orderBefore: Set<String>? = null
    private var pickedUnclear = false
    internal var rescueAt: SshTo.Address? = null
    private var rescuePw: CompletableDeferred<CharArray>? = null
    private var rescueSupplied: RescueLogin? = null
    internal val p: Platform get() = c.p
    /**
     * Resolved on every read from the installer's provider, so changing the provider sends later
     * calls to a different hub.
     */
    val hub: HostHub
        get() = c.host(c.installer.provider)

    internal val host: HostingProvider
        get() = hub.provider

    var step by mutableStateOf(WStep.WHERE)
    var buying by mutableStateOf(false)
    var pollMs = 5000L
    /**
     * 1200000 ms is 20 minutes; with the 5000 ms poll interval that allows 240 polls.
     */
    var waitMs = 1200000L

    /**
     * The starting subsidiary comes from the platform locale when the wizard is created; later
     * locale changes don't update it.
     */
    var subsidiary: String by mutableStateOf(OvhCatalogue.subsidiaryFor(c.p.locale))

    var catalogue by mutableStateOf<Catalogue?>(null)
    var catalogueBusy by mutableStateOf(false)
    var catalogueError by mutableStateOf<String?>(null)
    var fitsOnly by mutableStateOf(false)
    var country by mutableStateOf<String?>(null)
    /** Every country any plan of the catalogue can be placed in, sorted. */
    val countries: List<String>
        get() = (catalogue?.plans ?: emptyList())
            .flatMap { it.places }
            .map { it.country }
            .distinct()
            .sorted()

    /** The catalogue's plans, narrowed by [fitsOnly] and [country]. */
    val plans: List<Plan>
        get() = (catalogue?.plans ?: emptyList())
            .filter { plan ->
                (!fitsOnly || plan.fits) &&
                    (country == null || plan.places.any { it.country == country })
            }
            .sortedBy { it.monthly }

    var plan by mutableStateOf<Plan?>(null)
    var place by mutableStateOf<Place?>(null)
    var quote by mutableStateOf<Quote?>(null)
    var quoteBusy by mutableStateOf(false)
    var quoteError by mutableStateOf<String?>(null)
    var quoteLink by mutableStateOf<String?>(null)
    var buyLink by mutableStateOf<String?>(null)
    var purchase by mutableStateOf<Purchase?>(null)
    /**
     * The hoster's type name is part of the key, so each hosting backend keeps its own
     * unclear-order flag inside the shared step choices.
     */
    private val unclearKey: String
        get() = "wizard:order-unclear:" + host.type.name

    /**
     * Only the key's presence counts; its stored value is the time it was marked.
     */
    val orderUnclear: Boolean
        get() = c.settings.stepChoices.containsKey(unclearKey)

    /** Marks (with the current time) or clears the hoster's unclear-order flag in the settings. */
    internal fun setUnclear(on: Boolean) {
        val stepChoices = c.settings.stepChoices
        // Returns without writing when the flag already matches, so setting it again keeps the
        // time it was first marked and causes no settings update.
        if (on == stepChoices.containsKey(unclearKey)) return
        c.updateSettings(
            c.settings.copy(
                stepChoices = if (on) stepChoices + (unclearKey to c.p.now().toString())
                else stepChoices - unclearKey
            )
        )
    }

    var orderCandidates: List<RemoteServer> by mutableStateOf(emptyList())
    var buyPhase by mutableStateOf(Phase.IDLE)
    var buyMessage by mutableStateOf("")
    var remoteId by mutableStateOf<String?>(null)
    var serverId by mutableStateOf<String?>(null)
    var serverName by mutableStateOf("")
    /**
     * Looked up on every read; null while serverId is unset or when no server has that id.
     */
    val server: Server?
        get() = c.servers.firstOrNull { it.id == serverId }

    /**
     * Null when remoteId is unset or the hub holds no remote under that id.
     */
    val remote: RemoteServer?
        get() = remoteId?.let { hub.remote[it] }

    var keys: List<KeyChoice> by mutableStateOf(emptyList())
    var key by mutableStateOf<KeyChoice?>(null)
    var reinstallPhase by mutableStateOf(Phase.IDLE)
    var reinstallMessage by mutableStateOf("")
    var wasBought by mutableStateOf(false)
    var encPhase by mutableStateOf(Phase.IDLE)
    var encAt by mutableStateOf(0)
    var encMessage by mutableStateOf("")
    var scriptNote by mutableStateOf<String?>(null)
    var scriptSha by mutableStateOf<String?>(null)
    var wantsRescuePassword by mutableStateOf(false)
    var saveDiskPassword by mutableStateOf(false)
    var diskPasswordNotSaved by mutableStateOf(false)
    var summary by mutableStateOf<EncryptSummary?>(null)
    var includeMissing by mutableStateOf(false)
    val tabIds: SnapshotStateList<String> = mutableStateListOf()
    var viewTab by mutableStateOf<String?>(null)
    var installPhase by mutableStateOf(Phase.IDLE)
    var installAt by mutableStateOf(0)
    var installMessage by mutableStateOf("")
    var forBackup by mutableStateOf(false)
    var webUrl by mutableStateOf<String?>(null)
    val installSteps = listOf("Starting the installer", "Checking the machine", "Setting it up", "Finished")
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
      controller.scope.launch { loadCatalogueJob(this@Wizard, host, subsidiary, force) }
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
      controller.scope.launch { pickPlanJob(this@Wizard, host, onQuote, pl, pc) }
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
      val wanted = bought?.let { host.newServerId(it) }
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

    /**
     * Places the order for [q] and then looks for the server it made. A refusal from [hp] fails
     * the order; a connection that broke while ordering leaves it unclear, so no second order
     * goes out before Check has looked.
     */
    private suspend fun placeOrder(hp: HostingProvider, hb: HostHub, q: Quote, line: String?) {
        // What the account holds before the order, so the new server can be told apart afterwards.
        val listed = try { withContext(p.io) { hp.servers() } } catch (e: CancellationException) { throw e } catch (e: Exception) { hb.remoteList }
        val before = (listed.map { it.id } + controller.servers.mapNotNull { it.provider.serviceName }).toSet()
        orderBefore = before
        val bought = try {
            withContext(p.io) { hp.buy(q, line) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HostFailure) {
            buyPhase = Phase.FAILED
            buyLink = e.link
            // The host's own words after the first ": ", else its answer code.
            buyMessage = hp.name + " did not take the order: " +
                (e.message?.substringAfter(": ", "")?.take(160)?.ifBlank { null } ?: "answer ${e.code}") + "."
            return
        } catch (e: Exception) {
            setUnclear(true)
            buyPhase = Phase.FAILED
            buyMessage = "The connection to " + hp.name + " broke while ordering, so the order may have gone through. " +
                "Press Check to look in your " + hp.name + " account before ordering again."
            return
        }
        purchase = bought
        val pay = bought.payUrl
        if (pay != null) {
            // Nothing is made before it is paid: the person pays, then Check looks for the server.
            buyLink = pay
            buyPhase = Phase.IDLE
            buyMessage = "Pay for the order at " + hp.name + ", then press Check."
            return
        }
        findOrder(hb, bought, hp, before)
    }

    /**
     * Polls [hp]'s server list until the server the order made has shown up and is ready, then
     * takes it on. When several new servers show up, they are offered for picking instead.
     */
    private suspend fun findOrder(hb: HostHub, bought: Purchase?, hp: HostingProvider, before: Set<String>) {
        var waited = 0L
        var listedOnce = false
        var notReady: RemoteServer? = null
        while (true) {
            val list = try { withContext(p.io) { hp.servers() } } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            if (list != null) {
                listedOnce = true
                hb.remoteList = list
                val fresh = list.filter { newOne(it, before, bought) }
                if (fresh.size > 1) {
                    orderCandidates = fresh
                    buyPhase = Phase.FAILED
                    buyMessage = "${fresh.size} new servers are in your " + hp.name + " account. " +
                        "Choose the one you ordered under \"One of your servers\"."
                    return
                }
                val r = fresh.firstOrNull()
                notReady = r
                if (r != null && hp.ready(r)) {
                    adopt(r)
                    if (remoteId != r.id) {
                        buyPhase = Phase.FAILED
                        buyMessage = "The new server showed up, but it could not be added here."
                        return
                    }
                    wasBought = true
                    orderCandidates = emptyList()
                    setUnclear(false)
                    runCatching { withContext(p.io) { hp.orderSettled() } }
                    buyPhase = Phase.DONE
                    buyMessage = "Your server is ready"
                    return
                }
            }
            if (waited >= waitMs) break
            buyMessage = if (notReady != null) "Waiting for " + hp.name + " to finish the new server"
                else "Looking for your new server"
            delay(pollMs)
            waited += maxOf(pollMs, 1L)
        }
        when {
            !listedOnce -> {
                buyPhase = Phase.FAILED
                buyMessage = "Couldn't reach " + hp.name + " to look for the new server. Press Check to try again."
            }
            notReady != null -> {
                buyPhase = Phase.FAILED
                buyMessage = hp.name + " has not finished the new server yet. Press Check again in a few minutes."
            }
            bought == null -> {
                // Nothing new turned up for an order that was unclear, so it did not go through.
                setUnclear(false)
                buyPhase = Phase.IDLE
                buyMessage = "No new server is in your " + hp.name + " account, so the earlier order did not go through. You can order now."
            }
            else -> {
                buyPhase = Phase.FAILED
                buyMessage = "The order went through, but the new server has not shown up in your " + hp.name +
                    " account yet. Press Check again in a few minutes."
            }
        }
    }

    /** Gives back a quote the person stepped away from, so it holds nothing at the host. */
    private suspend fun backQuote(q: Quote) {
        // A quote that can't be given back only runs out at the host; nothing waits on it.
        runCatching { withContext(p.io) { host.discardQuote(q) } }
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
        val added = Server(id = newId(), name = r.name.ifBlank { r.id }, host = r.ip ?: "", provider = provider)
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

    /**
     * True when there is something on this server the user could lose by
     * rebuilding it.
     */
    fun inUse(): Boolean {
        val s = server ?: return false
        // A server bought in this setup never counts as in use.
        if (wasBought) return false
        val pickedUnclear = pickedUnclear
        if (pickedUnclear) return true
        return s.runsZalvoTix == true ||
            (controller.reach[s.id] == Reach.ONLINE &&
                controller.status[s.id] != null)
    }

    /** Whether the typed name is the server's name (case and surrounding spaces ignored). */
    fun nameMatches(typed: String): Boolean =
        !serverName.isNullOrBlank() && typed.trim().equals(serverName, ignoreCase = true)

    /** Start the rebuild. */
    fun reinstall() {
        val serviceName = remoteId ?: return
        val key = key ?: return
        // A second call while a rebuild is running does nothing.
        if (reinstallPhase == Phase.RUNNING) return
        reinstallPhase = Phase.RUNNING; reinstallMessage = "Starting"
        // Take host and hub now, so the run uses the values from when it was started.
        val installer = host
        val hub = hub
        checkpoint(WStep.REINSTALL)
        controller.scope.launch { reinstallOn(installer, hub, serviceName, key) }
    }

    // --- disk encryption ------------------------------------------------

    /** Move on to the encryption step with a fresh state. */
    fun continueToEncrypt() {
        step = WStep.ENCRYPT
        encPhase = Phase.IDLE
        encAt = 0
        encMessage = ""
    }

    /** Zero every secret held for the encryption and drop it. */
    internal fun wipeSecrets() {
        rescueSupplied?.password?.fill('\u0000'); rescueSupplied = null
        diskPw?.fill('\u0000'); diskPw = null
        val pending = rescuePw
        // getCompleted is only valid once the deferred has completed. The runCatching covers one
        // that was cancelled or failed, which has no value to zero.
        if (pending != null && pending.isCompleted) {
            runCatching { pending.getCompleted().fill('\u0000') }
        }
        rescuePw = null
    }

    /** Hand the rescue system password to the encryption run waiting for it. */
    fun submitRescuePassword(pw: CharArray) {
        val gate = rescuePw ?: return
        wantsRescuePassword = false
        gate.complete(pw)
    }

    fun cancelEncrypt() {
        // Cancel the run before wiping, so it stops before it can go on to use the secrets being
        // zeroed.
        encJob?.cancel()
        wipeSecrets()
        encPhase = Phase.IDLE; wantsRescuePassword = false
        encMessage = "Stopped."
    }

    /** Mark the encryption as failed and drop the secrets together. */
    internal fun failEnc(text: String) {
        encPhase = Phase.FAILED
        encMessage = text
        wipeSecrets()
        wantsRescuePassword = false
    }

    /**
     * Check the passwords and the server, then start encrypting its disk in
     * the background.
     */
    fun startEncrypt(password: String, again: String, opts: EncryptOpts? = null) {
        val sv = server ?: return
        // The address the host gave, else the one stored on the server.
        val ip = remote?.ip ?: sv.host.takeIf { it.isNotBlank() }
        if (ip == null) {
            encMessage = "${host.name} has not given this server an address yet."
            return
        }
        val cred = key ?: run {
            encMessage = "Pick the SSH key that will log in to the new server."
            return
        }
        if (password != again) {
            encMessage = "The two passwords are not the same."
            return
        }
        if (PasswordStrength.of(password) == PasswordStrength.Strength.TOO_SHORT) {
            encMessage = PasswordStrength.Strength.TOO_SHORT.words
            return
        }
        if (!controller.ssh.canDrive) {
            encMessage =
                "This needs the built-in terminal, which isn't available on this computer."
            return
        }
        // Tested last, so the checks above still report their message while a run is going.
        if (encPhase == Phase.RUNNING || encPhase == Phase.NEEDS_INPUT) return

        diskPw = password.toCharArray()
        // Each run gets a new gate. submitRescuePassword does nothing when no gate is set.
        rescuePw = kotlinx.coroutines.CompletableDeferred()
        encPhase = Phase.RUNNING; encAt = 0; encMessage = ""
        scriptNote = null
        checkpoint(WStep.ENCRYPT)
        // A failure to record the start does not stop the encryption.
        runCatching { controller.installer.safety.started(sv.id) }
        encJob = controller.scope.launch { startEncryptOn(sv, ip, cred, opts) }
    }

    private val runtime: String get() = p.local.runtimeDir()
    private val knownRescue: String get() = "$runtime/rescue_known_hosts"
    /** Record the current encryption step and show its name on the keep-alive hold. */
    private fun enc(n: Int) {
        encAt = n
        // Step numbers past the end of encryptSteps show "Finishing".
        hold?.update(encryptSteps.getOrElse(n) { "Finishing" })
    }

    /** Remember where the setup is, so it can be resumed after an interruption. */
    internal fun checkpoint(at: WStep) {
        // Without a chosen server nothing is saved.
        val serverId = serverId ?: return
        controller.updateSettings(
            controller.settings.copy(
                wizardResume = WizardResume(serverId, remoteId, at.name, p.now()),
            ),
        )
    }

    internal fun clearCheckpoint() {
        // Settings are written only when there is a checkpoint to clear.
        if (controller.settings.wizardResume != null) {
            controller.updateSettings(controller.settings.copy(wizardResume = null))
        }
    }

    /**
     * The setup that was left unfinished, if its server still exists, is not
     * being moved to a rented server and nothing is running right now.
     */
    val interrupted: WizardResume?
        get() {
            val resume = controller.settings.wizardResume ?: return null
            if (controller.serverMove.moves.any { it.rented && it.bId == resume.serverId }) return null
            if (controller.servers.none { it.id == resume.serverId }) return null
            // Resume is not offered while any phase is running or waiting for input.
            if (reinstallPhase == Phase.RUNNING || encPhase == Phase.RUNNING ||
                encPhase == Phase.NEEDS_INPUT || installPhase == Phase.RUNNING
            ) return null
            return resume
        }

    fun interruptedName(): String =
        interrupted?.let { r -> controller.servers.firstOrNull { it.id == r.serverId }?.name } ?: ""

    fun interruptedStep(): String = when (interrupted?.step) {
        "REINSTALL" -> "the reinstall"
        "ENCRYPT" -> "the disk encryption"
        "INSTALL" -> "the ZalvoTix install"
        else -> "the setup"
    }

    fun resume() {
        val r = interrupted ?: return
        val sv = controller.servers.firstOrNull { it.id == r.serverId } ?: return
        val unlock = sv.unlock
        if (r.step == "ENCRYPT" && unlock != null) {
            controller.scope.launch { resumeRun(sv, r, unlock) }
        } else {
            resumeAt(r, sv)
        }
    }

    internal fun resumeAt(r: WizardResume, sv: Server) {
        serverId = sv.id
        serverName = sv.name
        remoteId = r.remoteId ?: sv.provider.serviceName
        // Marking it bought makes inUse() false for the resumed server.
        wasBought = true
        buying = false
        encPhase = Phase.IDLE
        reinstallPhase = Phase.IDLE
        installPhase = Phase.IDLE
        encAt = 0
        installAt = 0
        encMessage = ""
        loadKeys()
        // An unknown step name starts again at the reinstall.
        step = runCatching { WStep.valueOf(r.step) }.getOrDefault(WStep.REINSTALL)
        controller.installer.resume(step.name)
        // Keep the current provider when the server's host is not known.
        controller.installer.provider = controller.hostOf(sv)?.id ?: controller.installer.provider
        // Fetch the remote list only if connected and it has not been loaded yet.
        if (hub.connected && hub.remoteList.isEmpty()) {
            hub.loadRemote()
        }
        controller.screen = Screen.Wizard
    }

    fun dismissInterrupted() {
        clearCheckpoint()
    }

    /**
     * Poll the port until it is open (or closed, as asked). False if that has
     * not happened within [maxMs].
     */
    internal suspend fun waitPort(ip: String, port: Int, open: Boolean, maxMs: Long = waitMs): Boolean {
        var waited = 0L
        // Uses <= so that a maxMs of 0 still checks the port once.
        while (waited <= maxMs) {
            val isOpen = withContext(p.io) { p.net.tcpOpenDirect(ip, port, 2500) }
            if (isOpen == open) return true
            delay(pollMs)
            // Counting at least 1 ms per round lets the loop end even when pollMs is 0. With
            // pollMs 500 and maxMs 2000, the port is checked at 0, 500, 1000, 1500 and 2000 ms,
            // five times in all.
            waited += maxOf(pollMs, 1L)
        }
        return false
    }

    /** Lets a driven run's output handler reach the session it belongs to. */
    class TerminalSessionRef {
        var session: TerminalSession? = null
    }

    // ── Hand a step's interactive part to the terminal ────────────────────────

    /**
     * Opens a terminal tab running [call] and hands each piece of output to
     * [tap], together with the session once it is open. Returns the exit
     * code, or null if the session could not be opened.
     */
    suspend fun runDriven(
        sv: Server,
        title: String,
        call: SshCall,
        tap: (String, TerminalSessionRef) -> Unit,
    ): Int? {
        val deferred = CompletableDeferred<Int>()
        val ref = TerminalSessionRef()
        val tab = TermTab(newId(), sv.id, title)
        // The exit handler both marks the tab ended and releases the await below, so a tab is only
        // ever left open while its process runs.
        val session = c.ssh.openDriven(title, call, { out -> tap(out, ref) }) { code ->
            tab.ended = true
            deferred.complete(code)
        } ?: return null
        tab.session = session
        c.terminalTabs.add(tab)
        tabIds.add(tab.id)
        // Output that arrives before this line reaches the handler with a null session, so the
        // empty call below gives it one chance to see the session.
        ref.session = session
        tap("", ref)
        return deferred.await()
    }

    /** Switches the server to its rescue system and waits for its ssh port.
     *  Returns the address, or why not. */
    internal suspend fun rescueOn(sv: Server, ip: String, k: KeyChoice): Pair<SshTo.Address?, String?> {
        val api = host
        // A new rescue system has new host keys: drop the old record.
        p.local.delete(knownRescue)
        try {
            withContext(p.io) { rescueAndRestart(api, k) }
        } catch (e: Exception) {
            // The provider's own message is shown only when it is non-blank and the provider is
            // one that paysOnTheirSite.
            val why = e.message?.takeUnless { it.isBlank() || !api.paysOnTheirSite }
            return null to "${api.name} would not switch the server to its rescue system" +
                (if (why != null) ": $why" else "") + "."
        }
        // A provider may name its own rescue login; otherwise it is root on port 22.
        val rid = remoteId!!
        val supplied = api.rescueLogin(rid)
        rescueSupplied = supplied
        val pinned = SshTo.Address(ip, 22, "root", knownRescue)
        val address = if (supplied != null)
            SshTo.Address(supplied.ip, supplied.port, supplied.user, knownRescue)
        else pinned
        // The server is marked as expected offline before waiting, while its old system goes down.
        c.expectOffline(sv.id)
        val (waitHost, waitHostPort) =
            if (supplied != null) supplied.ip to supplied.port else ip to 22
        // On the same address, first wait for the old system to go down.
        if (waitHost == ip && waitHostPort == 22)
            waitPort(ip, 22, open = false, min(120_000L, waitMs))
        if (!waitPort(waitHost, waitHostPort, open = true))
            return null to "The rescue system did not come up in time. " +
                "Look at the server in the ${api.name} panel."
        rescueAt = address
        return address to null
    }

    /**
     * Appends [k]'s line to the login's authorized_keys, logging in with
     * [pw], which is wiped afterwards. True once the command confirms it,
     * null if no session could be opened.
     */
    internal suspend fun putKeyWithPassword(
        sv: Server,
        at: SshTo.Address,
        k: KeyChoice,
        pw: CharArray,
    ): Boolean? {
        val log = StringBuilder()
        // The commands are joined with &&, so the marker is printed only if every earlier step
        // succeeded.
        val cmd = "mkdir -p ~/.ssh && chmod 700 ~/.ssh && " +
            "printf '%s\\n' '${k.line}' >> ~/.ssh/authorized_keys && " +
            "echo LIBREADMIN_KEY_OK"
        var done = false
        val tab = runDriven(sv, "Rescue login", SshCall(
            to = at, who = SshWho.Password(pw), command = cmd, pty = true,
        )) { out, _ ->
            log.append(out)
            // The whole log is searched rather than each piece, because the marker can be split
            // across two pieces of output.
            if (log.contains("LIBREADMIN_KEY_OK")) done = true
        }
        // The caller's array is zeroed once the run is over, whether or not the key was written.
        pw.fill('\u0000')
        // Null when no session opened; otherwise whether the marker was seen.
        return tab?.let { done }
    }

    /** The address the last switch to rescue produced, else root on [ip]. */
    internal fun rescueAddress(ip: String): SshTo.Address =
        rescueAt ?: SshTo.Address(ip, 22, "root", knownRescue)

    /**
     * How a step logs into the rescue system: with the chosen key, whose
     * line is written to a per-server public key file when the device uses
     * per-server keys and the key has no file of its own.
     */
    private fun rescueLogin(ip: String, k: KeyChoice): Pair<SshTo.Address, SshWho> {
        val hostName = Encrypt.hostnameFor(serverName)
        val identity = k.file ?: run {
            if (p.device.perServerKeys) {
                // The file is named after the server's hostname and rewritten on every call.
                val pub = "${p.local.home()}/.ssh/libreadmin-$hostName.pub"
                p.local.writeText(pub, "${k.line} libreadmin\n")
                pub
            } else null
        }
        return (rescueAt ?: SshTo.Address(ip, 22, "root", knownRescue)) to
            SshWho.Key(k.line, identity)
    }

    /** Runs [cmd] over ssh in the booted rescue system. */
    internal suspend fun rescueShell(ip: String, k: KeyChoice, cmd: String,
                                    timeoutMs: Int = 25_000): RunResult {
        val (kh, who) = rescueLogin(ip, k)
        return withContext(p.io) { rescueShellAt(kh, who, cmd, timeoutMs) }
    }

    /** Fetches the encryption script and checks its signature. Returns the
     *  script, or the reason not to run it. */
    internal suspend fun fetchScript(): Pair<String?, String?> {
        // Any exception while downloading gives the same message as an empty result.
        val fetched = try { withContext(p.io) { FetchScriptDownload(this@Wizard)() } } catch (_: Exception) { null }
            ?: return null to "Couldn't download the encryption script from scripts.example."
        val (script, signature) = fetched
        return when (val res = Minisign.verify(p.crypto, script.encodeToByteArray(), signature)) {
            is Minisign.Result.Bad -> null to "Not running it: ${res.why}"
            is Minisign.Result.Good -> {
                scriptNote = "Signed by the Examplesoft release key (${res.keyId})"
                scriptSha = p.crypto.sha256(script.encodeToByteArray())
                    .joinToString("") { (it.toInt() and 0xff).toString(16).padStart(2, '0') }
                script to null
            }
        }
    }

    // ── Commit and transitions ────────────────────────────────────────────────

    /** The server here is already registered with an account: remember that,
     *  which hoster it's with, and load keys. */
    internal fun bind(hostId: String, remote: String, sv: Server) {
        c.installer.provider = hostId
        this.remoteId = remote
        this.serverId = sv.id
        this.serverName = sv.name
        this.wasBought = true
        // Keys load last, after the server's id and name are set.
        loadKeys()
    }

    /**
     * Encrypts the server's disks from its rescue system or from a helper server, then hands
     * over to unlocking unless the options say to stop after the script.
     */
    internal suspend fun encryptFlow(sv: Server, ip: String, k: KeyChoice, opts: EncryptOpts?) {
        if (c.ssh.ready() != SignIn.OK) {
            failEnc("Open Bitwarden and turn on its SSH agent."); return
        }
        val prefix = Encrypt.hostnameFor(serverName)

        // Checked before anything on the server is touched, so failing here changes nothing.
        if (saveDiskPassword && !c.secretsAvailable) {
            failEnc(
                "LibreVault is not ready, so the disk password could not be kept. Install or " +
                    "unlock it and start again, or choose not to keep the password. Nothing " +
                    "was changed."
            )
            return
        }

        enc(0)
        val (script, fetchProblem) = fetchScript()
        if (script == null) { failEnc(fetchProblem ?: ""); return }
        // With one key per server, the picked key's public half is written out for this server.
        val pub = k.file ?: if (p.device.perServerKeys) {
            val path = p.local.home() + "/.ssh/libreadmin-" + prefix + ".pub"
            p.local.writeText(path, k.line + " libreadmin\n")
            path
        } else null
        var target = SshTo.Address(ip, 22, "root", knownRescue)
        val who = SshWho.Key(k.line, pub)
        val provider = host
        var done = false
        var helper: Helper? = null
        try {
        enc(1)
        // Unless the rescue system is already up, the old pinned host key is dropped, since a
        // fresh rescue boot may present a different one.
        if (opts == null || !opts.rescueReady) {
            p.local.delete(knownRescue)
        }

        if (provider.encryptsFromHelper) {
            helper = try {
                withContext(p.io) { startHelper(provider, c, k) }
            } catch (e: Exception) {
                // Keeps the text after the first ": ", so "HTTP 422: quota" becomes " (quota)";
                // with no separator or a blank rest there is no detail.
                val detail = e.message?.substringAfter(": ", "")
                    ?.takeIf { !it.isBlank() }
                    ?.let { " ($it)" }
                failEnc(
                    provider.name + " would not start the helper server" + (detail ?: "") +
                        ". Nothing was erased."
                )
                return
            }
            c.expectOffline(sv.id)
            val helperIp = helper.ip
            // The helper is reached with the same known-hosts file as the rescue system.
            target = SshTo.Address(helperIp, 22, "root", knownRescue)
            if (!waitPort(helperIp, 22, true)) {
                failEnc("The helper server did not come up in time. It is deleted again; start again.")
                return
            }
            encMessage = ""
        } else if (opts != null && opts.rescueReady) {
            rescueSupplied = null
            target = rescueAt ?: target
        } else {
            val (at, problem) = rescueOn(sv, ip, k)
            if (problem != null) { failEnc(problem); return }
            target = at ?: target
        }

        enc(2)
        val probe = withContext(p.io) { EncryptFlowProbe(this@Wizard, target, who)() }
        // Failing here is only right when there is no password route: the provider does not email
        // one and no rescue login was supplied.
        if (!probe.out.contains("LIBREADMIN_OK") && !provider.emailsRescuePassword
            && rescueSupplied == null) {
            failEnc("The rescue system did not accept your SSH key. Start again, and check the " +
                "key you picked is the one in your agent."); return
        }

        // Without key access, log in with the supplied rescue login or the typed password.
        if (!probe.out.contains("LIBREADMIN_OK")) {
            val supplied = rescueSupplied?.password
            val password = if (supplied != null) {
                // A supplied rescue login is used once, then cleared.
                rescueSupplied = null
                supplied
            } else {
                val pinned = p.local.readText(knownRescue) ?: ""
                // A fingerprint is shown only when a host key is already pinned in knownRescue.
                val fp = if (pinned.isBlank()) null else withContext(p.io) { EncryptFlowFingerprint(this@Wizard, pinned)() }
                if (fp != null) {
                    encMessage = "The rescue system's fingerprint is $fp. Type its emailed password only " +
                        "if you expect this server."
                }
                wantsRescuePassword = true
                encPhase = Phase.NEEDS_INPUT
                // rescuePw must already be set; the flow suspends here until it is completed with
                // the typed password.
                val typed = rescuePw!!.await()
                encPhase = Phase.RUNNING
                typed
            }
            val accepted = putKeyWithPassword(sv, target, k, password)
            if (accepted == null) {
                failEnc("The built-in terminal could not start."); return
            }
            if (!accepted) {
                failEnc(
                    if (supplied != null) {
                        "The rescue login ${provider.name} showed was not accepted. Start again."
                    } else {
                        "The rescue password was not accepted. Look in the email ${provider.name} " +
                            "sent for the newest one, then start again."
                    }
                )
                return
            }
        }

        provider.rescueProbe?.let { check ->
            val look = withContext(p.io) { rescueShellAt(target, who, check, 25_000) }
            val problem = provider.rescueProblem(look.out) ?: return@let
            // A failure to close the rescue system must not replace the problem the probe found.
            runCatching { withContext(p.io) { closeRescue(provider) } }
            failEnc(problem)
            return
        }

        // Refuse to erase disks that already look encrypted, unless told to.
        if (helper == null && (opts == null || !opts.eraseAnyway)) {
            val look = withContext(p.io) { EncryptFlowLook(this@Wizard, target, who)() }
            // The first line of output is read as a count, so "2\n" gives 2; empty or non-numeric
            // output counts as 0 and does not block erasing.
            val encrypted = look.out.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull() ?: 0
            if (encrypted > 0) {
                failEnc("The disks already look encrypted, so nothing was erased. If an earlier " +
                    "set-up was interrupted, open the server's page and unlock it.")
                return
            }
        }

        val copy = withContext(p.io) { EncryptFlowCopy(this@Wizard, target, who, script, k)() }
        if (copy.exit == 0) {
            withContext(p.io) { prepareScript(target, who) }
        } else {
            failEnc("Couldn't copy the script to the rescue system."); return
        }

        enc(3)
        val diskPassword = diskPw
        if (diskPassword == null) {
            failEnc("The disk password is gone. Start again."); return
        }
        val output = StringBuilder()
        var seen = 0
        var answered = 0
        // Running from a helper counts as a confirmed rescue system.
        val confirmed = helper != null || (opts != null && opts.rescueConfirmed)
        val args = Encrypt.scriptArgs(
            prefix,
            rescueRootOk = confirmed,
            disk = opts?.disk,
            secondDisk = opts?.secondDisk,
            net = opts?.net,
            mirror = opts != null && opts.mirror
        ).joinToString(" ")
        var stuck = false
        val title = "Encrypting $serverName"
        val exit = runDriven(sv, title, SshCall(target, who, args, pty = true)) { out, ref ->
            // Answer each new passphrase prompt with the disk password, at most six times.
            output.append(out)
            // Only output after the last answered prompt is checked, so a prompt already answered
            // is not matched and answered again.
            if (Encrypt.asksPassphrase(output.substring(seen))) {
                if (answered >= MAX_PASSPHRASE_PROMPTS) {
                    // A seventh prompt gets no answer; stuck is only acted on after runDriven
                    // returns.
                    stuck = true
                } else {
                    answered++
                    seen = output.length
                    ref.session?.typeLine(diskPassword)
                }
            }
        }

        if (exit == null) {
            failEnc("The built-in terminal could not start."); return
        }
        if (stuck) {
            failEnc("The script kept asking for the password, so it was stopped. The disk may be " +
                "half set up; start again."); return
        }
        if (exit != 0) {
            failEnc(Encrypt.exitWords(exit)); return
        }
        if (saveDiskPassword) {
            // Kept only if LibreVault saved it and reads the same value back.
            val kept = runCatching {
                val saved = c.secrets.save(SecretKind.DISK_PASSWORD, sv.id, String(diskPassword))
                // The revision is bumped after every save attempt, whether or not it succeeded.
                c.secretsRev = c.secretsRev + 1
                saved && c.secrets.get(SecretKind.DISK_PASSWORD, sv.id) == String(diskPassword)
            }.getOrDefault(false)
            if (!kept) {
                diskPasswordNotSaved = true
                c.say("The disk password could NOT be kept by LibreVault. Write it down now: " +
                    "without it the disk cannot be opened.", true)
            }
        }

        val fromFile = withContext(p.io) { EncryptFlowFromFile(this@Wizard, target, who)() }
        // The summary file is preferred; the terminal output is only a fallback.
        var parsed = Encrypt.parseSummary(fromFile.out)
            ?: Encrypt.parseSummary(output.toString())
        if (parsed == null) {
            failEnc("The script finished, but its summary could not be read. The server is " +
                "encrypted; look at the terminal.")
            return
        }
        if (helper != null) {
            // The script ran on the helper, so the server's own ip goes into the summary.
            parsed = parsed.copy(ip)
        }
        summary = parsed
        enc(4)
        writeShortcuts(sv, parsed, k, pub)
        if (opts == null || !opts.stopAfterScript) {
            if (!backToDiskAndUnlock(sv, parsed, diskPassword, helper, true) { done = true }) {
                return
            }
        } else {
            summary = parsed
            encPhase = Phase.DONE
            encMessage = "The disk is encrypted."
        }
        } finally {
            wipeSecrets()
            // A helper server not handed over to unlocking is removed, even on cancellation.
            val started = helper
            // done turns true only through the callback passed to backToDiskAndUnlock, so on every
            // earlier return or exception the helper still belongs here and is removed.
            if (started != null && !done) {
                withContext(NonCancellable) { cleanupHelper(c, provider, started) }
            }
        }
    }

    /**
     * Switches the server back to its disk, waits for it to ask for the disk password and
     * unlocks it with [pw]. Without [pw] the Unlock screen is opened for the user to type it.
     * With [onlyIfRescue] the switch is skipped when the password prompt is already up.
     */
    internal suspend fun backToDiskAndUnlock(sv: Server, sum: EncryptSummary, pw: CharArray?, helper: Helper?, showWizard: Boolean, onlyIfRescue: Boolean = false, onHelperDone: () -> Unit = {}): Boolean {
        // Checked only with onlyIfRescue; an unlock port that does not answer counts as no prompt,
        // so the switch still runs.
        val promptUp = onlyIfRescue && withContext(p.io) { p.net.tcpOpenDirect(sum.ip, sum.unlockPort, 2500) }
        if (!promptUp) {
            try { withContext(p.io) { host.runHelper(helper, this@Wizard, onHelperDone) } }
            catch (e: Exception) { failEnc("Encrypted, but ${host.name} would not switch the server back to its disk. Do that in the ${host.name} panel, then unlock it from its page."); return false }
            p.local.delete(knownRescue)
        }
        enc(5)
        if (!waitPort(sum.ip, sum.unlockPort, true)) {
            failEnc("Encrypted, but the server did not come back asking for its password. Look at its console."); return false
        }
        // An empty fingerprint list skips pinning; a message from pin ends the run as a failure.
        sum.unlockFingerprints.takeIf { it.isNotEmpty() }?.let { pin(sum.ip, sum.unlockPort, it, SshAt.UNLOCK)?.let { m -> failEnc(m); return false } }
        enc(6)   // hand the unlock to our Unlock screen.
        val fresh = c.servers.firstOrNull { it.id == sv.id } ?: run { failEnc("The server was removed."); return false }
        if (showWizard) c.screen = Screen.Wizard
        c.openUnlock(fresh)
        if (pw == null) {
            c.unlockPanel?.takeIf { it.serverId == fresh.id }?.let { it.remember = c.secretsAvailable }
            // No password here, so the user types it in the Unlock screen.
            encPhase = Phase.NEEDS_INPUT
            encMessage = "typed"
            // Returns true although the disk is still locked; the user finishes the unlock.
            return true
        }
        c.submitUnlockChars(fresh, pw)
        if (!waitUnlocked(fresh)) { failEnc("The disk did not unlock. Open the server's page and use Unlock."); return false }
        sum.sshFingerprints.takeIf { it.isNotEmpty() }?.let { pin(sum.ip, sum.sshPort, it, SshAt.MAIN)?.let { m -> failEnc(m); return false } }
        c.forgetExpectedOffline(sv.id)
        c.check(fresh)
        // Setting encAt to the step count marks every step as done.
        encAt = encryptSteps.size
        encPhase = Phase.DONE
        encMessage = "The disk is encrypted and unlocked."
        c.markMade(sv.id, "encrypt")
        checkpoint(WStep.INSTALL)
        // A failure while ending the session does not undo the success.
        runCatching { host.endSession() }
        return true
    }

    /**
     * Starts unlocking a server whose disk the script already encrypted, with [pw] as the
     * disk password if one is given.
     */
    internal fun startUnlockAfterScript(sv: Server, sum: EncryptSummary, pw: String?) {
        // Stops a second unlock job from starting while one runs.
        if (encPhase == Phase.RUNNING) return
        diskPw = pw?.toCharArray()
        encPhase = Phase.RUNNING
        encAt = 4   // the disk is already encrypted, so the screen starts at the unlock steps.
        encMessage = ""
        encJob = c.scope.launch { unlockAfterScript(sv, sum) }
    }

    /** Starts [hp]'s helper server for this server; each stage it reports shows as the step message. */
    private fun startHelper(hp: HostingProvider, ctl: Controller, k: KeyChoice): Helper {
        val id = remoteId ?: throw HostFailure(0, "No server at ${hp.name} is chosen")
        val started = hp.startHelper(id, k.line, { s -> encMessage = s; hold?.update(s) }, waitMs, pollMs)
        // Kept in the log, so a helper left behind can be found by its id.
        ctl.p.log("wizard: helper ${started.id} started for $id at ${hp.name}")
        return started
    }

    /**
     * Puts the disk back from a helper the run did not hand over and deletes the helper. What
     * the provider reports while tidying is added to the step message.
     */
    private suspend fun cleanupHelper(ctl: Controller, hp: HostingProvider, h: Helper) {
        val id = remoteId ?: return
        try {
            withContext(p.io) {
                hp.abandonHelper(id, h, { s ->
                    encMessage = if (encMessage.isBlank()) s else encMessage + "\n" + s
                }, waitMs, pollMs)
            }
        } catch (e: Exception) {
            ctl.say("The helper server could not be removed. Delete it in the ${hp.name} panel so it stops costing money.", true)
        }
    }

    /**
     * Puts the server back on its own disk: from [helper] when one carried the disk, which is
     * then handed over through [onDone]; else out of the rescue system with a restart.
     */
    private fun HostingProvider.runHelper(helper: Helper?, w: Wizard, onDone: () -> Unit) {
        val id = w.remoteId ?: throw HostFailure(0, "No server at $name is chosen")
        if (helper != null) {
            finishHelper(id, helper, { s -> w.encMessage = s; w.hold?.update(s) }, w.waitMs, w.pollMs)
            onDone()
        } else {
            rescue(id, false)
            restart(id)
        }
    }

    /** Switches the server out of its rescue system and restarts it into its own one. */
    private fun closeRescue(hp: HostingProvider) {
        val id = remoteId ?: return
        hp.rescue(id, false)
        hp.restart(id)
    }

    /** Makes the copied script and key line root's alone before the script runs. */
    private suspend fun prepareScript(at: SshTo.Address, who: SshWho): RunResult =
        rescueShellAt(at, who, "chmod 700 ${Encrypt.REMOTE_SCRIPT} && chmod 600 ${Encrypt.REMOTE_KEY}", 25_000)

    /**
     * Takes a server whose disk the script already encrypted back to its disk, unless it is
     * asking for the password already, and unlocks it, under a keep-alive hold.
     */
    private suspend fun unlockAfterScript(sv: Server, sum: EncryptSummary) {
        val hold = p.keepAlive.hold("Unlocking ${sv.name}", encryptSteps.getOrElse(encAt) { "Finishing" })
        this.hold = hold
        try {
            backToDiskAndUnlock(sv, sum, diskPw, null, showWizard = false, onlyIfRescue = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failEnc("Something went wrong (${e::class.simpleName}).")
        } finally {
            wipeSecrets()
            hold.close()
            // Cleared only if no later run has put its own hold there.
            if (this.hold === hold) this.hold = null
        }
    }

    /** Polls until the disk of [sv] is unlocked, the unlock fails, or the time runs out. */
    internal suspend fun waitUnlocked(sv: Server): Boolean {
        var waitedMs = 0L
        while (waitedMs <= UNLOCK_BUDGET) {
            // If the Unlock panel is closed or shows another server, reachability decides the
            // result.
            val panel = c.unlockPanel?.takeIf { it.serverId == sv.id }
                ?: return c.reach[sv.id] == Reach.ONLINE
            when (panel.phase) {
                UnlockPhase.ONLINE -> return true
                UnlockPhase.WRONG, UnlockPhase.FAILED, UnlockPhase.CHANGED_KEY, UnlockPhase.NEW_KEY -> return false
                else -> {}
            }
            // A zero or negative pollMs still advances by 1 ms, so the loop always ends; a long
            // pollMs is capped, and at 500 ms the budget allows about 480 polls.
            val stepMs = min(pollMs, POLL_CAP).coerceAtLeast(1L)
            delay(stepMs); waitedMs += stepMs
        }
        return false
    }

    /**
     * Scans the server's host keys at [port] and pins them when they match the lines the script
     * printed. Returns why nothing was trusted, or null once the keys are pinned.
     */
    internal suspend fun pin(ip: String, port: Int, printed: List<String>, at: SshAt): String? {
        val known = c.ssh.knownHostsPath(at)
        // The scan runs on the IO dispatcher to keep the caller's context free.
        val out = withContext(p.io) { pinScan(this@Wizard, ip, port) }
        val scanned = keyLinesOf(out.orEmpty())
        // An empty scan gets its own message, so it is never reported as a key mismatch.
        if (scanned.isEmpty()) return "Couldn't read the server's identity at port $port."
        val matched = Encrypt.matchKeys(scanned, printed) { l -> Encrypt.parseFingerprint(c.ssh.fingerprints(l)) }
        return when (matched.check) {
            Encrypt.KeyCheck.NO_MATCH ->
                "The server's identity at port $port did not match anything the script printed, so it was not trusted."
            Encrypt.KeyCheck.MISMATCH ->
                "Stop: the server at port $port shows a different identity than the one the script printed. Someone else may be answering. Nothing was trusted, and no password was sent there."
            Encrypt.KeyCheck.PINNED -> {
                try {
                    p.local.appendPrivate(known, matched.lines.joinToString("\n") + "\n")
                } catch (_: Throwable) { /* best effort */ }
                null
            }
        }
    }

    // Keep only the non-empty, non-comment lines of the scan output.
    private fun keyLinesOf(out: String): List<String> =
        out.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }

    /** Write the per-server SSH shortcut + record it on the server, so `ssh <alias>` works. */
    private fun writeShortcuts(s: Server, sum: EncryptSummary, via: KeyChoice, idFile: String?) {
        val base = p.local.home()
        if (p.device.hasSshConfig && idFile != null) {
            p.local.writeText(
                SshFile.path(base, s.id),
                SshFile.render(s.name, s.id, SshFile.blocks(Encrypt.configEntry(sum, idFile))),
            )
            includeMissing = !Encrypt.hasInclude(p.sshConfig.main())
        } else {
            includeMissing = false
        }
        val i = c.servers.indexOfFirst { it.id == s.id }
        // If the server was removed in the meantime, the shortcut file stays written but nothing
        // is recorded or saved.
        if (i < 0) return
        // The alias resolves only when the device has an SSH config and its main file already
        // includes config.d.
        val needsInclude = p.device.hasSshConfig && idFile != null && !includeMissing
        // With a written shortcut, the server gets its alias and, if unlock is on, the "-unlock" companion.
        val labels0 = if (p.device.hasSshConfig && idFile != null) {
            listOfNotNull(
                SshName(sum.alias),
                if (sum.unlockEnabled) SshName("${sum.alias}-unlock", kind = SshName.UNLOCK) else null,
            )
        } else c.servers[i].sshNames
        val updated = c.servers[i].copy(
            host = sum.ip,
            sshUser = sum.sshUser,
            sshPort = sum.sshPort,
            keyPath = null,
            sshAlias = if (needsInclude) sum.alias else null,
            sshNames = labels0,
            unlock = when {
                !sum.unlockEnabled -> null
                // With the Include in place, unlock goes through the "-unlock" alias. Otherwise it
                // keeps the raw IP, port and user.
                needsInclude -> Unlock(alias = "${sum.alias}-unlock")
                else -> Unlock(host = sum.ip, port = sum.unlockPort, user = sum.unlockUser)
            },
        )
        c.servers[i] = updated
        c.save()
        c.loadHosts()
    }

    fun addInclude() {
        try {
            // The Include goes at the very top because in ssh_config an Include placed after a
            // Host block would only apply inside that block.
            p.local.prependLine("${p.local.home()}/.ssh/config", "Include config.d/*")
            includeMissing = false
            // Give the server its shortname now, so `ssh <alias>` works.
            val s = server
            val sum = this.summary
            if (s != null && sum != null) {
                val i = c.servers.indexOfFirst { it.id == s.id }
                if (i >= 0) c.servers[i] = c.servers[i].copy(
                    sshAlias = sum.alias,
                    // The unlock companion's alias, when unlock is on.
                    unlock = if (sum.unlockEnabled) Unlock(alias = "${sum.alias}-unlock") else null,
                )
                c.save()
            }
            c.loadHosts()
            c.say("Added to your SSH config.")
        } catch (_: Exception) { c.say("Couldn't change your SSH config.", true) }
    }

    /**
     * This resets the phase and progress, so a previous run's state does not carry into a fresh
     * install.
     */
    fun continueToInstall() { step = WStep.INSTALL; installPhase = Phase.IDLE; installAt = 0 }

    /**
     * Skipping clears the checkpoint, so the wizard will not resume at the install step.
     */
    fun skipInstall() { clearCheckpoint(); step = WStep.DONE }

    fun installZalvoTix() {
        val s = server ?: return
        // A second tap while an install runs must not start a parallel job on the same server.
        if (installPhase == Phase.RUNNING) return
        // These checks run before the phase becomes RUNNING, so a refusal leaves the phase and
        // progress as they were.
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }
        installPhase = Phase.RUNNING; installAt = 0; installMessage = ""
        val s2 = summary
        val cmd = s2?.installCommand
            ?: "curl -fsSL https://get.installer.example/install.sh | sudo bash"
        // As root, ensure curl and drop sudo; otherwise run the command as it is.
        val fetch = cmd.replace("| sudo bash", "| bash")
        val build = "command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; $fetch"
        // Only the root branch may run apt-get to install curl. Non-root sessions run the original
        // command, sudo included.
        val shell = "if [ \"\$(id -u)\" = 0 ]; then $build; else $cmd; fi"
        val out = StringBuilder()
        // The checkpoint is set before the job starts, so an interrupted install can be resumed at
        // this step.
        checkpoint(WStep.INSTALL)
        c.scope.launch {
            // The install runs in the built-in terminal, which follows its stages and clears the
            // checkpoint on success. Only a finished install moves the wizard to DONE.
            ZalvoTixInstall(this@Wizard, s, shell, out).run()
            if (installPhase == Phase.DONE) { step = WStep.DONE; c.loadHosts() }
        }
    }

    /** Installs the backup server on this machine. */
    fun installBackupServer() {
        val s = server ?: return
        if (installPhase == Phase.RUNNING) return
        if (c.ssh.ready() != SignIn.OK) { installMessage = "Open Bitwarden and turn on its SSH agent."; return }
        if (!c.ssh.canDrive) { installMessage = "This needs the built-in terminal."; return }
        installPhase = Phase.RUNNING; installAt = 0; installMessage = ""
        val out = StringBuilder()
        // As root, make sure curl is there first.
        val shell = "if [ \"\$(id -u)\" = 0 ]; then command -v curl >/dev/null 2>&1 || { apt-get update && apt-get install -y curl; }; curl -fsSL https://get.installer.example/backup-server | bash; else curl -fsSL https://get.installer.example/backup-server | bash; fi"
        c.scope.launch {
            // The install runs in the built-in terminal, which follows its stages and records the
            // backup sink on the server once it is done.
            BackupServerInstall(this@Wizard, s, shell, out).run()
        }
    }

    fun finish() {
        val s = server
        // Drop typed secrets before leaving the wizard.
        wipeSecrets()
        // Keep the resume checkpoint if a phase failed.
        if (encPhase != Phase.FAILED && installPhase != Phase.FAILED) clearCheckpoint()
        c.screen = Screen.Home
        s?.let { c.select(it.id) }
    }
}
