package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.MemberVault

/**
 * Keeps track of the LibreVault account a member has on each paired server:
 * whether one can be made, its state, its address, and reset requests.
 */
class MemberVaultHub(private val c: Controller) {

    /** What each server last said about the member's vault, keyed by server id. */
    val info = mutableStateMapOf<String, MemberVault>()

    /** The last error per server id, if any. */
    val problem = mutableStateMapOf<String, String>()

    /** When each server was last asked. */
    private val looked = HashMap<String, Long>()
    private val busy = HashSet<String>()

    /** When each server's vault first showed up as pending; drives the back-off in [tick]. */
    private val pendingSince = HashMap<String, Long>()

    /** Servers whose failed vault the member wants to try again. */
    private val retryWanted = HashSet<String>()

    /** Poll interval while a vault is pending, and between checks otherwise. */
    internal var pollMs: Long = 4_000
    internal var restMs: Long = 10 * 60_000

    /** The e-mail a vault may be made for on [s], or "" when none is offered. */
    fun offered(s: Server): String {
        val here = info[s.id] ?: return ""
        if (!here.available || here.email.isBlank()) return ""
        // A failed vault is offered again only after retry marks it. The mark is dropped once the
        // vault is ready or a sign-up is accepted.
        return if (here.state == "none" || (here.state == "failed" && s.id in retryWanted)) here.email else ""
    }

    /** The vault's address on [s], only when it points into a private network; else "". */
    fun addressOf(s: Server): String {
        val at = info[s.id]?.takeIf { it.available }?.vaultUrl.orEmpty()
        return if (PRIVATE_URL.matches(at)) at else ""
    }

    /** The vault account's e-mail once the vault is ready; else "". */
    fun accountOf(s: Server): String =
        info[s.id]
            ?.takeIf { it.available && it.state == "ready" }
            ?.email
            .orEmpty()

    /** Whether a reset has already been asked of [s]. */
    fun asked(s: Server): Boolean {
        val here = info[s.id] ?: return false
        return here.available && here.asked
    }

    /**
     * Asks [s] to reset the member's vault. Returns null when asked (or nothing to do),
     * else a message for the user.
     */
    suspend fun askReset(s: Server): String? {
        if (!isMember(s)) return "That isn't your server."
        // Fetched only when nothing is known. If that fetch fails, the member sees the not-set-up
        // message.
        if (info[s.id] == null) refresh(s)
        val here = info[s.id]?.takeIf { it.available }
            ?: return "LibreVault isn't set up on ${s.name}."
        // Nothing is sent when a reset is already asked or under way.
        if (here.asked || here.state == "resetting") return null
        // Only a ready or failed vault can be reset; any other state needs nothing.
        if (here.state != "ready" && here.state != "failed") return null

        val at = c.p.io.let { io ->
            withContext(io) {
                c.pair.onServerPublic(s) { h, base, req -> c.pair.api.vaultAskReset(h, base, req) }
            }
        }
        return when (at) {
            is AppResult.Ok -> {
                withContext(c.p.uiDispatcher) {
                    // Only asked changes. The map is Compose state, so it is written on the UI
                    // dispatcher.
                    info[s.id] = MemberVault(
                        available = here.available, email = here.email, state = here.state,
                        vaultUrl = here.vaultUrl, asked = true,
                    )
                }
                c.p.log("member vault: reset asked of ${s.name}")
                null
            }
            is AppResult.Err -> when (at.code) {
                // Already resetting or nothing to reset: nothing to tell the user.
                "resetting", "nothing_to_reset" -> null
                else -> when {
                    // A 404 or not_found is taken to mean the server has no reset endpoint.
                    at.status == 404 || at.code == "not_found" ->
                        "${s.name} is too old to be asked. Ask its owner to reset your vault."
                    at.offline -> "${s.name} didn't answer. Try again in a moment."
                    else -> at.message
                }
            }
        }
    }

    /** The vault's state on [s], or "" when unknown. */
    fun stateOf(s: Server): String = info[s.id]?.takeIf { it.available }?.state.orEmpty()

    /** Fetches the vault's state from [s] and records it. */
    suspend fun refresh(s: Server) {
        if (!isMember(s)) return
        val at = c.p.io.let { io ->
            withContext(io) {
                c.pair.onServerPublic(s) { h, base, req -> c.pair.api.vault(h, base, req) }
            }
        }
        // Stamped even when the fetch fails, so tick waits a full interval before asking a failing
        // server again.
        looked[s.id] = c.p.now()
        // On error, info and problem keep their previous values.
        if (at !is AppResult.Ok) return
        val got = at.value
        withContext(c.p.uiDispatcher) {
            info[s.id] = got
            when (got.state) {
                "failed" -> {
                    problem[s.id] = "The server couldn't finish making your vault."
                    pendingSince.remove(s.id)
                }
                "pending" -> pendingSince.putIfAbsent(s.id, c.p.now())
                "ready" -> {
                    problem.remove(s.id)
                    retryWanted.remove(s.id)
                    pendingSince.remove(s.id)
                }
                else -> pendingSince.remove(s.id)
            }
        }
    }

    /**
     * Sends the sign-up [signup] to [s] to make the member's vault. Returns null when accepted
     * (or already pending), else a message for the user.
     */
    suspend fun register(s: Server, signup: String): String? {
        if (!isMember(s)) return "That isn't your server."
        if (info[s.id] == null) refresh(s)
        val here = info[s.id]?.takeIf { it.available && !it.email.isBlank() }
            ?: return "LibreVault isn't set up on ${s.name}."
        if (here.state == "ready") return "Your vault on ${s.name} is already made."

        // The sign-up must be for the e-mail the server offered.
        if (!VaultLinkSignup.forEmail(signup, here.email)) {
            return "That sign-up isn't for your vault on ${s.name}."
        }
        if (here.state == "pending") return null

        val body = try {
            appJson.parseToJsonElement(signup) as? JsonObject
        } catch (e: Exception) {
            null
        } ?: return "The sign-up wasn't understood."

        val at = c.p.io.let { io ->
            withContext(io) {
                c.pair.onServerPublic(s) { h, base, req ->
                    c.pair.api.vaultRegister(h, base, body, req)
                }
            }
        }
        return withContext(c.p.uiDispatcher) {
            when (at) {
                is AppResult.Ok -> {
                    // Shown as pending right away. Resetting looked and pendingSince makes tick
                    // wait one pollMs before polling, with the back-off counted from now.
                    info[s.id] = MemberVault(available = true, email = here.email, state = "pending")
                    problem.remove(s.id)
                    retryWanted.remove(s.id)
                    pendingSince[s.id] = c.p.now()
                    looked[s.id] = c.p.now()
                    null
                }
                is AppResult.Err -> when (at.code) {
                    // The vault exists already: show it as ready.
                    "already_made" -> {
                        // No vault address is known here, so addressOf gives "" until the next
                        // refresh.
                        info[s.id] = MemberVault(available = true, email = here.email, state = "ready")
                        problem.remove(s.id)
                        null
                    }
                    else -> {
                        val msg = if (at.offline) "${s.name} didn't answer. Try again in a moment." else at.message
                        problem[s.id] = msg
                        c.p.log("member vault: ${at.code}")
                        msg
                    }
                }
            }
        }
    }

    /** Marks [s] for another try and reconnects LibreVault. */
    fun retry(s: Server) {
        retryWanted.add(s.id)
        problem.remove(s.id)
        // This does not refresh by itself; offered changes once the mark is set.
        c.connectLibreVault()
    }

    /** Refreshes every online member server whose last check is older than its interval. */
    fun tick() {
        // Demo mode never polls servers.
        if (c.demo) return
        val got = c.p.now()
        for (here in c.servers) {
            if (!isMember(here) || here.id in busy) continue
            if (c.reach[here.id] != Reach.ONLINE) continue
            val done = looked[here.id]
            val wanted =
                if (info[here.id]?.state == "pending") {
                    // Poll more slowly once a vault has been pending for over two minutes.
                    val since = pendingSince[here.id] ?: got
                    // Measured from the first pending sighting: with pollMs at 4,000 this becomes
                    // 16,000 ms after two minutes. With no start recorded, elapsed time is zero
                    // and the normal interval applies.
                    val capped = got - since > 2 * 60_000
                    if (capped) pollMs * 4 else pollMs.toLong()
                } else restMs
            // A server never looked at is always refreshed.
            if (done != null && got - done < wanted) continue

            // Stops tick from launching a second refresh for a server while one is in flight. It
            // is cleared in finally so a throwing refresh can't block that server for good.
            busy.add(here.id)
            c.scope.launch {
                try {
                    refresh(here)
                } finally { busy.remove(here.id) }
            }
        }
    }

    private fun isMember(server: Server): Boolean = server.paired?.isMember == true

    private companion object {
        /** A vault address on a private (RFC 1918 or CGNAT) network, with a port. */
        val PRIVATE_URL = Regex(
            """https?://(10\.\d{1,3}\.\d{1,3}\.\d{1,3}|192\.168\.\d{1,3}\.\d{1,3}|172\.(1[6-9]|2\d|3[01])\.\d{1,3}\.\d{1,3}|100\.(6[4-9]|[7-9]\d|1[01]\d|12[0-7])\.\d{1,3}\.\d{1,3}):\d{1,5}""",
        )
    }
}
