package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.NetEngine
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetDnsSpec
import org.zalvotix.admin.vpn.NetPeerSpec
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.NetStat
import org.zalvotix.admin.vpn.SplitTunnel
import org.zalvotix.admin.vpn.VpnDevice

/**
 * This device's private networks: one tunnel per server this device is a peer of (the peers of
 * [me]), handed to the platform's [engine], with what the engine reports back ([stats],
 * [blockedBy], [setupNeeded], [partner]) kept as observable state for the screens.
 */
class NetworksHub(private val c: Controller) {
    /** The platform's tunnel engine. */
    val engine: NetEngine get() = c.p.networks
    /** The controller, for the helpers that reach its other parts. */
    val core: Controller get() = c
    val available: Boolean get() = engine.available

    /** The one-time grant the engine still needs, in words; null once it needs none. */
    var setupNeeded by mutableStateOf<String?>(null)
    var partner by mutableStateOf(PartnerState.NONE)
    /** The app holding the VPN so these networks can't start, if any. */
    var blockedBy by mutableStateOf<String?>(null)
        private set
    /** The engine's last word on each tunnel, by tunnel id. */
    val stats = mutableStateMapOf<String, NetStat>()
    /** Bumped whenever what the engine reports changes, so screens read again. */
    var rev by mutableIntStateOf(0)
        internal set
    var busy by mutableStateOf(false)
        private set
    /** The engine has answered at least once since the app started. */
    var engineAnswered by mutableStateOf(false)
        private set
    /** A tunnel's private key to use instead of the device's own, by tunnel id, while it changes. */
    val keyOverride = mutableStateMapOf<String, String>()
    /** Servers already told about a network that was added for them. */
    val addedTold = HashSet<String>()
    /** The networks screen is open. */
    var watching by mutableStateOf(false)
    /** A server whose network the networks screen should set up as soon as it opens. */
    var autoSecure by mutableStateOf<String?>(null)
    /** The server whose network is being set up now. */
    var securing by mutableStateOf<String?>(null)
    /** The last network set up was handed over to the engine. */
    var handed by mutableStateOf(false)
    /** Serialises every apply against the engine. */
    val applyLock = Mutex()

    private val wanted = HashSet<String>()
    private val held = HashSet<String>()
    private var chosen: String? = null

    /** This device's own entry among the network devices: the one whose private key it holds. */
    fun me(): VpnDevice? {
        val mine = c.settings.vpnDevices.filter { c.devices.privateKey(it) != null }
        return mine.firstOrNull { it.id == chosen }
            ?: mine.firstOrNull { it.deviceId == c.enroll.deviceId() }
            ?: mine.firstOrNull()
    }

    /** The tunnel id of a server's network on this device. */
    fun netIdOf(serverId: String): String = "lp-$serverId"

    /** The server's network suffix as it last reported it. */
    fun suffix(serverId: String): String? = c.settings.stepChoices["netsuffix:$serverId"]

    /** One row per server this device is a peer of. */
    fun rows(): List<NetRow> = me()?.peers.orEmpty().map { p ->
        NetRow(netIdOf(p.serverId), NetKind.SERVER, c.servers.firstOrNull { it.id == p.serverId }?.name ?: p.remoteName,
            p.serverId, p.allowedIps, p.endpoint, p.address, false, p.via, null, p.remoteName)
    }

    fun forServer(serverId: String): NetRow? = rows().firstOrNull { it.serverId == serverId }

    /** Where bringing this device into [row]'s network stands. */
    fun state(row: NetRow): NetState {
        blockedBy?.let { return NetState.Blocked(blockedNotice() ?: it) }
        val stat = stats[row.id] ?: return if (setupNeeded == null && row.id in wanted) NetState.Connecting else NetState.Off
        stat.error?.takeIf { it.isNotBlank() }?.let { return NetState.Wrong(it) }
        stat.found?.takeIf { it.isNotBlank() }?.let { return NetState.Found(it) }
        return when {
            fresh(stat) -> NetState.Done
            stat.connecting -> NetState.Connecting
            stat.up -> NetState.Reconnecting
            else -> NetState.Off
        }
    }

    fun upFor(serverId: String): Boolean = forServer(serverId)?.let { state(it) == NetState.Done } == true

    /** The engine has seen a recent handshake on the server's own tunnel. */
    fun confirmedUpFor(serverId: String): Boolean = stats[netIdOf(serverId)]?.let(::fresh) == true

    fun connectedCount(): Int = rows().count { state(it) == NetState.Done }

    /** Some tunnel of this device already reaches the server's private address. */
    fun carriedByAnyNetwork(s: Server): Boolean = c.privateNet.fromEngine(s) != null

    /** The words for the app that blocks the networks, if one does. */
    fun blockedNotice(): String? = blockedBy?.let { "$it is using the VPN on this device. Turn it off to use the private networks." }

    /** Asks the engine again what setup it still needs; null when none. */
    suspend fun setupWords(): String? {
        setupNeeded = withContext(c.p.io) { engine.setupNeeded() }
        return setupNeeded
    }

    /** Wants every network of this device up, and hands them to the engine. */
    fun connectAll() {
        wanted += rows().map { it.id }
        syncNow()
    }

    /** Wants the server's network up as soon as it is there. */
    fun wantNow(serverId: String) {
        wanted += netIdOf(serverId)
    }

    /** Makes [dev] this device's network entry and applies its networks. */
    fun useDevice(dev: VpnDevice) {
        chosen = dev.id
        wanted += dev.peers.map { netIdOf(it.serverId) }
        syncNow()
    }

    /**
     * Tells the engine about the server's network. Returns what the user has to do first (the
     * engine's setup or the app in the way), or null when the network is handed over.
     */
    suspend fun announce(s: Server): String? {
        wantNow(s.id)
        sync()
        return setupNeeded ?: blockedNotice()
    }

    /**
     * Puts this device on the server's private network: turns it on when this device is already
     * a peer of it, otherwise adds this device there first. [then] hears null, or why not.
     */
    fun joinAndConnect(s: Server, then: (String?) -> Unit) {
        val me = me()
        if (me != null && me.peers.any { it.serverId == s.id }) {
            wantNow(s.id)
            c.scope.launch { then(announce(s)) }
            return
        }
        if (me == null) { then("This device has no key for private networks yet. Pair it with ${s.name} first."); return }
        c.devices.addServer(me, s.id) { error ->
            if (error != null) then(error)
            else { wantNow(s.id); c.scope.launch { then(announce(s)) } }
        }
    }

    /** Leaves the server's network alone while the server is being removed. */
    fun holdForRemoval(serverId: String) { held += serverId }

    fun releaseAfterRemoval(serverId: String) {
        held -= serverId
        syncNow()
    }

    /** Opens the networks screen and sets up the server's network there. */
    @JvmName("setAutoSecureFor")
    fun setAutoSecure(serverId: String) {
        autoSecure = serverId
        c.screen = Screen.Networks
    }

    /** The tunnels the engine should hold now. */
    private fun specs(): List<NetSpec> {
        val me = me() ?: return emptyList()
        val own = c.devices.privateKey(me) ?: return emptyList()
        return me.peers.filter { it.serverId !in held }.map { p ->
            val id = netIdOf(p.serverId)
            val pd = c.servers.firstOrNull { it.id == p.serverId }?.paired
            NetSpec(id, keyOverride[id] ?: own, listOf(p.address.substringBefore('/') + "/32"),
                listOf(NetPeerSpec(p.serverPublicKey, null, p.endpoint,
                    SplitTunnel.routes(p.allowedIps.split(',').map { it.trim() }, pd?.publicAddresses, p.allowedOwn), p.keepalive)),
                mtu = p.mtu, dns = pd?.dnsScope?.let { NetDnsSpec(listOfNotNull(it.resolver), SplitTunnel.domains(it)) },
                name = p.remoteName, serverId = p.serverId)
        }
    }

    /** Hands the networks to the engine and keeps what it answers. */
    suspend fun sync() {
        if (!available) return
        busy = true
        try {
            val specs = specs()
            val a = withContext(c.p.io) { applySpecs(this@NetworksHub, specs) }
            if (a != null) take(a)
            val on = wanted.filter { id -> specs.any { it.id == id } }.toSet()
            if (on.isNotEmpty() && setupNeeded == null) withContext(c.p.io) { engine.switchOn(on) }
        } finally {
            busy = false
        }
    }

    fun syncNow() {
        c.scope.launch { runCatching { sync() } }
    }

    /** One round of the polling loop: reads the engine's state, and applies when it lacks a network. */
    suspend fun tick() {
        if (!available) return
        val a = withContext(c.p.io) { loadSetupAnswer(this@NetworksHub) }
        if (a != null) take(a)
        val ids = specs().map { it.id }
        if (setupNeeded == null && (ids.any { it !in stats } || stats.keys.any { it.startsWith("lp-") && it !in ids })) sync()
        if (watching) refreshPrivateNet(this)
    }

    /** Reads the engine's state now. */
    fun look() {
        c.scope.launch { runCatching { tick() } }
    }

    private fun take(a: EngineAnswer) {
        stats.clear()
        a.nets.forEach { stats[it.id] = it }
        blockedBy = a.blockedBy
        engineAnswered = true
        rev++
    }

    private fun fresh(stat: NetStat): Boolean {
        if (!stat.error.isNullOrBlank() || stat.handshake <= 0) return false
        return c.p.now() / 1000 - stat.handshake < HANDSHAKE_FRESH
    }

    companion object {
        /** Seconds a handshake counts as recent. */
        private const val HANDSHAKE_FRESH = 180L

        /** The host part of an endpoint "host:port" or "[v6]:port". */
        fun endpointHost(endpoint: String): String {
            val e = endpoint.trim()
            if (e.startsWith("[")) return e.substringAfter('[').substringBefore(']')
            return if (e.count { it == ':' } == 1) e.substringBefore(':') else e
        }
    }
}
