package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi
import org.zalvotix.admin.ovh.OvhBill
import org.zalvotix.admin.ovh.OvhSignInFlow
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.provider.HostingProvider
import org.zalvotix.admin.provider.OvhProvider
import org.zalvotix.admin.provider.RemoteServer
import org.zalvotix.admin.provider.ServerKind
import org.zalvotix.admin.web.PasteJs
import org.zalvotix.admin.web.WebFiller

/** Everything the OvhCloud screen shows: connection, servers, importing. */
class OvhHub(internal val c: Controller) : HostHub {
    override val id: String = "ovh"
    /** The account's servers, keyed by their OVH id. */
    override val remote = mutableStateMapOf<String, RemoteServer>()

    /** The servers last fetched from OVH: used for import and linking. */
    override var remoteList by mutableStateOf(emptyList<RemoteServer>())
    override var remoteBusy by mutableStateOf(false)
    override var remoteError by mutableStateOf<String?>(null)

    /** Per-server busy message while an OVH action runs. */
    val acting = mutableStateMapOf<String, String>()

    /** What the last server listing showed about access to dedicated servers. */
    var dedicatedAccess by mutableStateOf(DedicatedAccess.UNKNOWN)
        private set

    /** Server resizing for this account. */
    val sizes by lazy { ResizeHub(c, this) }

    /** When this device last tried to file its OVH key as the shared one; -1 before
     *  the first try. */
    private var sharedFiledAt = -1L

    private val ovhProvider by lazy {
        // Hand out an API client only while connected, or while the connection is
        // still being checked.
        OvhProvider(c.p) {
            // Evaluated on each use, so the provider follows the live state. It hands out no
            // client once the keys are refused or missing.
            if (connected || state == OvhState.CHECKING || state == OvhState.UNREACHABLE) api() else null
        }
    }

    /** The account name OVH gave while connecting with codes, if any. */
    var connectedAs by mutableStateOf<String?>(null)

    /** The in-app OVH sign-in: a live flow, present only while one is open.
     *  Whether the platform offers it is reported by [canSignIn]. */
    var signIn by mutableStateOf<OvhSignInFlow?>(null)
        private set
    /** The native session the sign-in shows. */
    var signInSession by mutableStateOf<TerminalSession?>(null)
        private set
    /** The form filler for the sign-in session. */
    internal var signInFiller by mutableStateOf<WebFiller?>(null)
        private set
    /** Set once the sign-in has handed over its result. */
    var signedIn by mutableStateOf(false)

    /**
     * Only the first OVH account is used.
     */
    val account: ProviderAccount? get() = c.accounts.firstOrNull { it.type == ProviderType.OVH }
    /** The keys kept for the OVH account, if there is one. */
    fun keys(): OvhKeys? = account?.let { c.keysOf(it) }

    /** Where the OVH connection stands. */
    val state: OvhState get() {
        c.secretsRev // read so the state is recomputed when the kept secrets change
        // without a readable company key nothing here can be trusted
        if (!c.companyKeys.ready) return OvhState.KEEPER_LOCKED
        // No OVH account on this device: propose a new one only when nothing is
        // kept anywhere.
        val account = account
        if (account == null) {
            // Without a local account, the shared key being readable means syncShared will rebuild
            // the account, so CHECKING is shown instead of a prompt to create one.
            return if (nothingKeptAnywhere()) OvhState.NEED_APP else if (sharedKeyHere()) OvhState.CHECKING else OvhState.KEY_ELSEWHERE
        }
        val k = keys()
        // The keeper still holds this account's key, but it cannot be read yet.
        if (k == null && c.secrets.status == SecretsStatus.AVAILABLE && !c.secrets.isAbsent(SecretKind.COMPANY_KEY, account.secretKey)) return OvhState.CHECKING
        // The keeper is locked, so the keys cannot be read.
        if (k == null && c.secrets.status == SecretsStatus.LOCKED) return OvhState.KEEPER_LOCKED
        // The application key and secret are needed first.
        if (k == null || k.ak.isBlank() || k.secret.isBlank()) return OvhState.NEED_APP
        // Checked before the blank consumer key: connect saves the pending key before approval, so
        // the state stays WAITING while it is pending.
        if (waiting) return OvhState.WAITING
        if (k.ck.isBlank()) return OvhState.READY // app saved, not yet authorized
        // With no answer yet, checked and noAnswer tell a refusal from silence and from a check
        // still running.
        val i = info ?: return when {
            checked -> OvhState.EXPIRED  // the account answered: these rights are no good
            noAnswer -> OvhState.UNREACHABLE // it would not answer: say that, do not blame the keys
            else -> OvhState.CHECKING    // still asking
        }
        return if (i.validated) OvhState.CONNECTED else OvhState.EXPIRED
    }
    override val connected: Boolean get() = state == OvhState.CONNECTED

    /** Whether the account still needs linking: its keys expired, are missing, or
     *  are not yet authorized. */
    val linkNeeded: Boolean get() =
        state == OvhState.EXPIRED || state == OvhState.NEED_APP || state == OvhState.READY
    /** An OVH key is kept elsewhere for this person, but this device has no account
     *  built from it, so it must not create a new one. */
    val keyElsewhere: Boolean get() = state == OvhState.KEY_ELSEWHERE

    /** True only when no shared OVH key is kept anywhere this device can see, so a
     *  fresh account may be proposed. */
    private fun nothingKeptAnywhere(): Boolean = when (c.secrets.status) {
        SecretsStatus.NOT_INSTALLED ->
            // no secrets service: look in the company keys directly
            c.companyKeys.get("ovh:shared") == null
        // While a join is settling, no fresh account is proposed.
        SecretsStatus.AVAILABLE -> !c.anyJoinSettling() &&
            c.secrets.isAbsent(SecretKind.COMPANY_KEY, "ovh:shared")
        else -> false // locked or failing: do not propose a new account
    }

    /** The shared OVH key is readable here, so the account is being rebuilt from it. */
    private fun sharedKeyHere(): Boolean = c.companyKeys.get("ovh:shared") != null

    /** Keeps the shared OVH key and this device's account in step: with no account
     *  here, one is rebuilt from the shared key; with a personal account, its keys
     *  are filed as the shared key, at most every [FILE_EVERY_MS]. */
    fun syncShared() {
        if (c.secrets.status != SecretsStatus.AVAILABLE) return
        val account = account
        if (account == null) {
            // No account here: rebuild it from the shared key, if one is kept.
            val kept = runCatching {
                c.companyKeys.get("ovh:shared")
                    ?.let { appJson.decodeFromString(OvhKeys.serializer(), it) }
            }.getOrNull()?.takeIf { it.ak.isNotBlank() && it.secret.isNotBlank() }
                ?: return
            c.accounts.add(
                ProviderAccount("shared", "OVH", ProviderType.OVH, kept.endpoint.ifBlank { "eu" }),
            )
            c.secretsRev++
            c.save()
            // Clears any earlier verdict so the rebuilt account shows CHECKING until it is asked
            // again, not a stale EXPIRED.
            info = null; checked = false
            c.p.log("ovh: found the key kept for this person; account rebuilt on this device")
            return
        }
        // An account whose id is "shared" never files its keys back.
        if (account.id != "shared") {
            // File this account's keys as the shared key; a failed write is tried
            // again a minute later.
            val now0 = c.p.now()
            // The first try after start runs at once; later tries wait FILE_EVERY_MS.
            if (sharedFiledAt < 0L || now0 - sharedFiledAt >= FILE_EVERY_MS) {
                // Returns without stamping, so the next call tries again.
                val mine0 = keys() ?: return // nothing to file
                if (mine0.ak.isNotBlank() && mine0.secret.isNotBlank()) {
                    // Stamped before the write, so a failing or slow write is not retried on every
                    // call. A failed write moves the stamp below.
                    sharedFiledAt = now0
                    // Carries the account's region with the keys; a device that rebuilds the
                    // account reads it back from here.
                    val shared0 = mine0.copy(endpoint = account.endpoint)
                    if (c.companyKeys.saveShared(
                        "ovh:shared",
                        appJson.encodeToString(OvhKeys.serializer(), shared0),
                    )) {
                        c.secretsRev++ // so the cards that wait on it recompose
                    } else {
                        // Pushes the last try back so the next one comes one minute later rather
                        // than after the full gap. With FILE_EVERY_MS at 600,000 and now0 at
                        // 1,000,000, this stores 460,000, and the gap reaches 600,000 again at
                        // 1,060,000.
                        sharedFiledAt = now0 - FILE_EVERY_MS + 60_000L
                    }
                }
            }
        }
    }

    /** The client that can actually call, only once the rights are granted. */
    fun api(): OvhApi? {
        val a = account ?: return null
        val keys = c.keysOf(a) ?: return null
        // There is no client before the consumer key exists, so nothing calls OVH with half the
        // rights.
        if (keys.ck.isBlank()) return null
        return OvhApi(c.p.crypto, c.p.http, a.endpoint, keys, c.p.now)
    }

    /** The provider engine, handed to the servers screen. */
    override val provider: HostingProvider get() = ovhProvider

    /** Whether [s] is a dedicated server, read from the account's list. */
    fun isDedicated(s: Server): Boolean {
        // Before any listing, the server is not in remote, so it counts as not dedicated and power
        // actions stay on offer.
        val sn = s.provider.serviceName ?: return false
        return remote[sn]?.kind == ServerKind.DEDICATED
    }

    /** The [HostHub] entry for asking wider rights: here, the dedicated ones. */
    override fun allowWiderRights() = allowDedicated()

    /** Re-run the connection asking for the rights dedicated servers need. */
    fun allowDedicated() {
        relinking = true
        relinkingFor = "dedicated"
        message = ""
        c.go(Screen.ConnectOvh)
    }

    /** The last message shown on the connection screen. */
    var message by mutableStateOf("")
    /** Whether the keeper can be read; sets [message] to say what to do when it
     *  cannot ([LibreVaultNeeded]). */
    fun needKeeper(): Boolean = run {
        c.secretsRev // read the live keeper state
        if (c.companyKeys.ready) true else { message = LibreVaultNeeded.line(c.secrets.status); false }
    }

    /** What OVH last said about the consumer key. */
    var info by mutableStateOf<CredentialInfo?>(null)
    var bills by mutableStateOf(emptyList<OvhBill>())
    var waiting by mutableStateOf(false)
    var busy by mutableStateOf(false)

    /** The polling window: how often, and how long before we give up. */
    var pollMs = 3000L
    /**
     * 30 minutes, that is 1,800,000 ms.
     */
    var waitMs = 30 * 60_000L
    /** True when the last check got no usable answer from OVH, as opposed to a
     *  verdict on the keys. Set by refresh(); cleared whenever a real answer lands. */
    private var noAnswer by mutableStateOf(false)
    /** Replacing an existing account's keys. */
    var relinking by mutableStateOf(false)
    /** Which rights the next sign-in asks for: "size" by default, or "dedicated"
     *  from [allowDedicated]. */
    var relinkingFor by mutableStateOf("size")

    /** Save the application key and secret; the consumer key comes later from
     *  [connect]. */
    fun saveApp(ak: String, secret: String, endpoint: String): Boolean {
        if (!needKeeper()) return false
        val ak = ak.trim(); val secret = secret.trim()
        // Checked after trimming: fewer than 8 characters is taken as a truncated paste.
        if (ak.length < 8 || secret.length < 8) { message = "Paste the application key and the application secret from OVH."; return false }
        val a = account ?: ProviderAccount("shared", "OVH", ProviderType.OVH, endpoint)
        // Any consumer key saved earlier is dropped with the new app codes.
        c.saveAccount(a.copy(endpoint = endpoint), OvhKeys(ak, secret, ""))
        // With a blank consumer key and no verdict, state becomes READY.
        info = null; checked = false; message = ""
        return true
    }

    /** Change only the OVH API endpoint. The app key and secret stay; the consumer
     *  key is cleared, as it is not valid in another region. */
    fun setRegion(endpoint: String): Boolean {
        val a = account ?: return false
        if (a.endpoint == endpoint) return false
        if (!needKeeper()) return false
        val keys = c.keysOf(a) ?: return false
        // A pending approval belongs to the old region, so polling stops and its page is forgotten
        // before the key is cleared.
        pollJob?.cancel(); waiting = false; validationUrl = null; pendingFrom = null
        c.saveAccount(a.copy(endpoint = endpoint), keys.copy(ck = ""))
        info = null; checked = false; message = ""
        return true
    }

    /** Connect with all three codes at once: they are saved together, then checked
     *  once against OVH. */
    fun connectWithCodes(ak: String, secret: String, ck: String, endpoint: String): Boolean {
        if (!needKeeper()) return false
        // Take the bare value out of each pasted code.
        val ak = OvhCodes.clean(ak); val secret = OvhCodes.clean(secret); val ck = OvhCodes.clean(ck)
        if (!OvhCodes.bothOk(ak, secret) || !OvhCodes.consumerOk(ck)) {
            message = "Paste the application key, the application secret and the consumer key from OVH."
            return false
        }
        val a = account ?: ProviderAccount("shared", "OVH", ProviderType.OVH, endpoint)
        c.saveAccount(a.copy(endpoint = endpoint), OvhKeys(ak, secret, ck))
        // The account name from an earlier connection is cleared, so none is shown until this
        // check answers.
        info = null; checked = false; message = ""; connectedAs = null
        busy = true
        c.scope.launch {
            try {
                // Check against the codes just given, in the chosen region.
                val conn = OvhApi(c.p.crypto, c.p.http, endpoint,
                    OvhKeys(ak, secret, ck), c.p.now)
                // The account name is asked before the rights. connectedAs is set only once both
                // calls have answered.
                val nic = withContext(c.p.io) { conn.me() }
                val i = withContext(c.p.io) { conn.currentCredential() }
                connectedAs = nic
                finishConnect(i)
            } catch (f: Ovh.Failure) {
                checked = true
                // 400, 401 and 403 are treated as a rejection of the codes. Any other code,
                // including 0 for no answer, is reported as silence.
                message = if (f.code in listOf(400, 401, 403)) "OVH did not accept the three codes (${f.code}). Most often the region is wrong, or a code was cut short." else
                    "OVH did not answer (${if (f.code > 0) f.code else "no answer"}). Check the region and try again."
            } catch (_: Exception) {
                checked = true; message = "Couldn't reach OVH."
            } finally {
                busy = false
            }
        }
        return true
    }

    /** Paste [text] into the open sign-in page. */
    fun pasteIntoSignIn(text: String?): Boolean {
        if (text.isNullOrEmpty()) { message = "There is nothing to paste: copy it first."; return false }
        val session = signInSession ?: return false
        return session.runForResult(PasteJs.script(text)) { }
    }

    /** Open the in-app OVH sign-in, which creates the keys on OVH's own page. */
    fun startSignIn(endpoint: String): Boolean {
        // A second open while one is showing reuses the open flow.
        if (signIn != null) return true
        if (!canSignIn || !needKeeper()) return false
        val deviceTitle = c.enroll.deviceName()
        val flow = OvhSignInFlow(
            keyName(), OvhSignInFlow.descriptionFor(deviceTitle),
            OvhSignInFlow.rightsAsked(),
        ) { result ->
            closeSignIn()
            signedIn = true
            c.scope.launch { saveSignInKeys(this@OvhHub, result, endpoint) }
        }
        // If the platform cannot open the page, no field is set and the state stays as it was.
        val s = c.p.ovhSignIn.open(Ovh.createTokenPrefilledUrl(endpoint), flow, c.settings.inspectPages) ?: return false
        signIn = flow; signInSession = s; signedIn = false; message = ""
        signInFiller = c.fillerFor(s)
        return true
    }
    val canSignIn: Boolean get() = c.p.ovhSignIn.available
    /** What the user reads on the OVH page to recognise this device. */
    fun keyDescription(): String = OvhSignInFlow.descriptionFor(c.enroll.deviceName())
    /** The key name submitted on OVH's page: made once and then reused, so the name
     *  shown is the one that went out. */
    private var madeName: String? = null
    /**
     * Made once per hub, so later changes to the device name or the clock do not alter the name
     * already sent.
     */
    fun keyName(): String = madeName ?: OvhSignInFlow.nameFor(
        c.enroll.deviceName(), c.p.now(), localOffset(),
    ).also { madeName = it }

    /** The device's time zone offset at this moment; 0 when it cannot be read. */
    @Suppress("TooGenericExceptionCaught")
    private fun localOffset(): Long = try {
        // getOffset takes the current instant, so summer time is counted.
        TimeZone.getDefault().getOffset(c.p.now()).toLong()
    } catch (_: Exception) { 0L }

    fun closeSignIn() {
        signInSession?.close(); signInSession = null; signIn = null; signInFiller = null
    }

    /** Go back one page in the sign-in, or close it when there is nowhere to go
     *  back to. */
    fun signInBack() {
        val s = signInSession
        // back() returns false when there is no earlier page.
        if (s == null || !s.back()) closeSignIn()
    }

    /** The OVH page where the pending consumer key is approved. */
    var validationUrl: String? = null
        private set
    private var pollJob: Job? = null
    /** The consumer key held before the pending one was saved; null when none is pending. */
    private var pendingFrom: String? = null

    /** Ask OVH for a consumer key, open its approval page, and poll until it is
     *  approved. */
    fun connect() {
        if (!needKeeper()) return
        val a = account ?: return
        val keys = c.keysOf(a) ?: return
        // One pending request at a time, so a second tap does not replace a consumer key that is
        // awaiting approval.
        if (waiting || busy) return
        busy = true
        message = ""
        c.scope.launch {
            try {
                val ck = withContext(c.p.io) { connectRequest(this@OvhHub, a, keys) }
                // Saved before approval so forgetPending can drop it if it is never confirmed.
                c.saveAccount(a, keys.copy(ck = ck.consumerKey))
                pendingFrom = keys.ck
                validationUrl = ck.validationUrl
                waiting = true
                c.openUrl(ck.validationUrl, true)
                startPolling()
            } catch (f: Ovh.Failure) {
                message = if (f.code in listOf(400, 401, 403)) "OVH did not accept the codes (${f.code}). Most often the region is wrong; otherwise a code was cut short." else
                    "OVH would not start the connection (${if (f.code > 0) f.code else "no answer"}). Check the region on step 1 and the two codes on step 3."
            } catch (_: Exception) {
                message = "Couldn't reach OVH."
            } finally {
                busy = false
            }
        }
    }

    /** Reopen the OVH approval page if the first browser tab was closed before
     *  validating. The polling loop is still the same pending consumer key. */
    fun reopenValidation() {
        val url = validationUrl ?: return
        c.openUrl(url, true)
    }

    /** Poll the pending consumer key until OVH approves, refuses or expires it, or
     *  [waitMs] runs out. */
    private fun startPolling() {
        // Only one polling loop runs; starting again stops the previous one.
        pollJob?.cancel()
        pollJob = c.scope.launch {
            var waitedMs = 0L
            // waiting is read on every turn, so cancelConnect, setRegion or disconnect ends the
            // loop even between polls.
            while (waiting && waitedMs <= waitMs) {
                // A failed poll counts the same as a pending answer, and the loop carries on until
                // waitMs runs out.
                val now = try { withContext(c.p.io) { currentCredential(this@OvhHub) } } catch (_: Exception) { null }
                if (now != null && now.status == "validated") {
                    finishConnect(now)
                    return@launch
                }
                if (now != null && (now.status == "refused" || now.status == "expired")) {
                    waiting = false; forgetPending()
                    message = if (now.status == "refused") "OVH says the request was refused. Press Connect to try again." else
                        "The request ran out of time. Press Connect to try again."
                    return@launch
                }
                delay(pollMs)
                // At least 1 ms is counted per turn, so the loop still ends if pollMs is zero or
                // negative. With the defaults (3,000 and 1,800,000) it polls about 601 times,
                // because the bound is inclusive.
                waitedMs += pollMs.coerceAtLeast(1)
            }
            // Reached only when time ran out with the request still pending, not after an approval
            // or a refusal.
            if (waiting) { waiting = false; forgetPending(); message = "Nothing was approved in time. Press Connect to try again." }
        }
    }

    /** Finish connecting with the granted [i]: record it, say so, then pull bills
     *  and servers. */
    private suspend fun finishConnect(i: CredentialInfo) {
        info = i; checked = true; noAnswer = false; lastCheck = c.p.now()
        waiting = false; validationUrl = null; pendingFrom = null
        // Brings the next sign-in back to asking for the default "size" rights.
        relinking = false; relinkingFor = "size"
        c.say("OVH is connected.")
        loadBills()
        loadRemote()
    }

    /** Stop waiting for approval and drop the pending consumer key. */
    fun cancelConnect() {
        pollJob?.cancel()
        waiting = false
        forgetPending()
    }
    private fun forgetPending() {
        validationUrl = null
        // Drop a consumer key that was never confirmed.
        val a = account; val k = a?.let { c.keysOf(it) }
        // The key held before the request, blank or not, is put back in its place.
        val prev = pendingFrom; pendingFrom = null
        if (a != null && k != null && prev != null) c.saveAccount(a, k.copy(ck = prev))
    }

    /** When the rights were last confirmed. */
    var lastCheck = 0L
    private var checked = false  // have we actually asked, so CHECKING means "asking now", not "asked, no key"

    /** Re-check the consumer key in the background. A confirmed key is not asked
     *  again within a minute of the last check unless [force] is set. */
    fun refresh(force: Boolean = false) {
        if (busy || waiting || state == OvhState.NO_KEEPER || state == OvhState.KEEPER_LOCKED) return
        if (info?.validated == true) {
            val age = c.p.now() - lastCheck
            // A negative age, such as after the clock was set back, falls outside the range, so
            // the key is checked again. With force, only a check made in this same millisecond is
            // skipped.
            if (age in 0L..(if (force) 0L else 60_000L)) return
        }
        val a = api() ?: return // needs the full rights
        busy = true
        c.scope.launch {
            try {
                val i = withContext(c.p.io) { a.currentCredential() }
                info = i; checked = true; noAnswer = false; lastCheck = c.p.now()
                c.p.log("ovh check: validated=${i.validated}")
                // Servers are listed again only when none are cached; a later listing comes from
                // loadRemote.
                if (i.validated) { loadBills(); if (remote.isEmpty()) loadRemote() }
            } catch (f: Ovh.Failure) {
                c.p.log("ovh check: OVH answered ${f.code}")
                // Only a rejection of the keys makes them untrustworthy.
                if (f.code == 401 || f.code == 403) { info = null; checked = true; noAnswer = false }
                else noAnswer = true // could not get a verdict: do not call the keys bad
            } catch (e: Exception) {
                c.p.log("ovh check: no answer (${e::class.simpleName})"); noAnswer = true
            } finally {
                busy = false
            }
        }
    }

    /** Reload the bills. */
    suspend fun refreshBills() = loadBills()

    /**
     * Any failure, or no client, leaves the list empty rather than showing an error.
     */
    private suspend fun loadBills() { bills = try { withContext(c.p.io) { api()?.bills() ?: emptyList() } } catch (_: Exception) { emptyList() } }

    /** Stop trusting these rights: revoke the key at OVH, then forget it here. */
    fun disconnect() {
        if (!needKeeper()) return
        val a = account ?: return; val keys = c.keysOf(a) ?: return
        pollJob?.cancel(); waiting = false; busy = true; pendingFrom = null
        c.scope.launch {
            // closed only chooses the message. The local key is cleared below either way.
            var closed = true
            try { withContext(c.p.io) { disconnectCredential(this@OvhHub) } } catch (f: Ovh.Failure) {
                // A rejected old credential already means OVH no longer accepts this grant.
                if (f.code != 401 && f.code != 403) closed = false
            } catch (_: Exception) { closed = false }
            // Cleared even when OVH could not be reached, so this device stops using the key.
            c.saveAccount(a, keys.copy(ck = ""))
            info = null; checked = false; bills = emptyList()
            remote.clear(); remoteList = emptyList()
            busy = false
            if (closed) c.say("Disconnected. OVH no longer accepts ${Brand.name}'s key.")
            else c.say("Removed from ${Brand.name}, but OVH did not confirm. Delete the key in your OVH account's API keys list to be sure.", true)
        }
    }

    override fun loadRemote() {
        if (remoteBusy) return
        remoteBusy = true; remoteError = null
        c.scope.launch {
            try {
                val list = withContext(c.p.io) { loadRemoteList(this@OvhHub) }
                // How dedicated servers looked in that listing.
                dedicatedAccess = when {
                    // Missing rights wins over having seen a dedicated server.
                    ovhProvider.dedicatedNeedsRights -> DedicatedAccess.NEEDS_RIGHTS
                    ovhProvider.dedicatedSeen -> DedicatedAccess.ALLOWED
                    else -> DedicatedAccess.UNKNOWN
                }
                remoteList = list
                // The map holds only the latest listing; with repeated ids, the last one wins.
                remote.clear(); list.forEach { remote[it.id] = it }
                // Runs after the map is filled, from the same list.
                autoLink(list)
            } catch (f: Ovh.Failure) {
                remoteError = "OVH would not list the servers (${if (f.code > 0) f.code else "no answer"})."
            } catch (_: Exception) {
                remoteError = "Couldn't reach OVH."
            } finally {
                remoteBusy = false
            }
        }
    }

    /** The `Provider` for a remote server: this account, this service. */
    override fun providerOf(r: RemoteServer): Provider? {
        val a = account ?: return null
        return Provider(ProviderType.OVH, a.id, r.id)
    }

    /** Whether [s] is linked to an OVH service. */
    fun isOvh(s: Server) = s.provider.type == ProviderType.OVH && !s.provider.serviceName.isNullOrBlank()

    /** The local server linked to [r]: by its OVH service, else by its IP. */
    override fun linked(r: RemoteServer): Server? =
        c.servers.firstOrNull { it.provider.type == ProviderType.OVH && it.provider.serviceName == r.id }
            ?: c.servers.firstOrNull { !r.ip.isNullOrBlank() && it.host == r.ip }

    /** Link local servers whose IP matches a listed OVH server and that are not yet
     *  linked to OVH, unless the user unlinked them. Saves only when something
     *  changed. */
    private fun autoLink(list: List<RemoteServer>) {
        val a = account ?: return; var changed = false
        list.forEach { r ->
            if (r.ip.isNullOrBlank()) return@forEach
            // Skips servers the user unlinked and servers already tied to an OVH service. A server
            // from another provider with this IP is taken over.
            val i = c.servers.indexOfFirst { !c.settings.hostingUnlinked.contains(it.id) && it.host == r.ip && (it.provider.serviceName.isNullOrBlank() || it.provider.type != ProviderType.OVH) }
            if (i < 0) return@forEach
            // another server already holds this OVH service
            if (c.servers.any { it.provider.type == ProviderType.OVH && it.provider.serviceName == r.id }) return@forEach
            c.servers[i] = c.servers[i].copy(provider = Provider(ProviderType.OVH, a.id, r.id))
            changed = true
        }
        // Saves and refreshes only when a link was added.
        if (changed) { c.save(); c.refresh() }
    }

    /** Link [s] to the OVH server with the same IP. */
    fun linkThis(s: Server) {
        if (!connected) { c.go(Screen.ConnectOvh); return }
        val match = remoteList.firstOrNull { !it.ip.isNullOrBlank() && it.ip == s.host }
        if (match != null) {
            // The unlink mark is removed first; otherwise autoLink would skip this server.
            if (c.settings.hostingUnlinked.contains(s.id)) {
                c.updateSettings(c.settings.copy(hostingUnlinked = c.settings.hostingUnlinked - s.id))
            }
            autoLink(listOf(match))
            c.say("${s.name} is linked to OVHcloud.")
        } else if (remoteList.isEmpty()) {
            c.say("Looking for ${s.name} in your OVH account…")
            loadRemote()
        } else {
            c.say("${s.name} is not in the OVH account you connected (${connectedAs ?: "OVH"}). Connect the account that rents it.")
        }
    }

    /** Remove the OVH link from [s] and keep it from being linked again
     *  automatically. */
    fun unlink(s: Server) {
        val i = c.servers.indexOfFirst { it.id == s.id }
        if (i < 0) return
        c.servers[i] = c.servers[i].copy(provider = Provider())
        // distinct keeps a repeated unlink from listing the id twice.
        c.updateSettings(c.settings.copy(hostingUnlinked = (c.settings.hostingUnlinked + s.id).distinct()))
        c.save(); c.refresh()
        c.say("${s.name} is no longer linked to OVHcloud.")
    }

    /** Create one fleet server per chosen remote, or link the local one already
     *  matching it. Returns how many were added and how many linked. */
    fun importRemote(chosen: List<RemoteServer>): Pair<Int, Int> {
        val a = account ?: return 0 to 0
        var added = 0; var linked = 0
        chosen.forEach { r ->
            val hit = this.linked(r)
            val prov = Provider(ProviderType.OVH, a.id, r.id)
            if (hit != null) {
                val i = c.servers.indexOfFirst { it.id == hit.id }
                // hit came from c.servers, so its index is found.
                c.servers[i] = hit.copy(provider = prov); linked++
            } else {
                // A nameless remote takes its OVH id as its name; with no IP, the host is left
                // empty.
                c.servers.add(Server(
                    id = newId(), name = r.name.ifBlank { r.id }, host = r.ip.orEmpty(),
                    provider = prov))
                added++
            }
        }
        c.save(); c.refresh()
        return added to linked
    }

    /** Whether OVH actions can be offered for [s]. */
    fun canAct(s: Server): Boolean =
        isOvh(s) && (connected || state == OvhState.CHECKING || state == OvhState.UNREACHABLE)

    override fun loadOne(s: Server) {
        val sn = s.provider.serviceName ?: return
        if (api() == null) return
        c.scope.launch {
            try {
                // A null answer leaves the cached entry as it was.
                withContext(c.p.io) { loadOneFind(this@OvhHub, sn) }?.let { remote[sn] = it }
            } catch (_: Exception) { /* keep the cached view */ }
        }
    }

    /** Shared shape of the power actions: busy hint, then the call. */
    private fun runPower(s: Server, doing: String, done: String, call: suspend () -> Unit) {
        // One OVH action per server at a time; a second request while one runs is ignored.
        if (acting[s.id] != null) return
        if (s.provider.serviceName == null) return
        acting[s.id] = doing
        // Called before the call is launched.
        c.expectOffline(s.id)
        c.scope.launch { actRun(this@OvhHub, s, done, call) }
    }

    /** Ask OVH to restart [s]. */
    fun restart(s: Server) = runPower(s, "Asking OVH to restart ${s.name}", "OVH is restarting ${s.name}.") {
        withContext(c.p.io) { restartServer(this@OvhHub, s) }
    }

    /** Rescue mode: OVH restarts the server into its rescue system and emails a
     *  temporary root password. */
    fun rescueOn(s: Server) = runPower(s, "Asking OVH for rescue mode", "OVH is starting ${s.name} in rescue mode. It emails you a temporary root password.") {
        withContext(c.p.io) { org.zalvotix.admin.app.rescueOn(this@OvhHub, s) }
    }

    /** Leave rescue mode: restart back into the server's own system. */
    fun rescueOff(s: Server) = runPower(s, "Switching rescue mode off", "Rescue mode is off. OVH is restarting ${s.name} into its own system.") {
        withContext(c.p.io) { org.zalvotix.admin.app.rescueOff(this@OvhHub, s) }
    }

    /** A VPS powers off and on; a dedicated server does not, so offer only what
     *  actually works. */
    fun canPower(s: Server): Boolean = !isDedicated(s)

    /** Said when power is asked for a server that cannot do it. */
    private fun noPower(s: Server) =
        c.say("OVH cannot switch a dedicated server off or on from here. Restart ${s.name} instead, or use the OVH panel.", true)

    fun powerOn(s: Server) {
        // Refused before runPower, so no busy hint is shown for an action that cannot run.
        if (!canPower(s)) { noPower(s); return }
        runPower(s, "Asking OVH to turn ${s.name} on", "OVH is turning ${s.name} on.") {
            withContext(c.p.io) { powerOnCall(this@OvhHub, s) }
        }
    }

    /** The server screen's Start button: turns [s] on. */
    fun start(s: Server) = powerOn(s)

    /** The server screen's Stop button: turns [s] off. */
    fun stop(s: Server) = powerOff(s)

    fun powerOff(s: Server) {
        if (!canPower(s)) { noPower(s); return }
        runPower(s, "Asking OVH to turn ${s.name} off", "OVH is turning ${s.name} off. You can turn it back on here.") {
            withContext(c.p.io) { powerOffCall(this@OvhHub, s) }
        }
    }

    /** A reason worth surfacing to the user (its message is already plain). */
    class Said(message: String) : Exception(message)

    private companion object {
        /** Minimum gap between tries to file the shared key. */
        const val FILE_EVERY_MS = 10L * 60 * 1000
    }
}
