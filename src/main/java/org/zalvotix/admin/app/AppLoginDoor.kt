/*
 * Serves a line-based JSON request protocol for same-device sign-in: handle parses one request
 * line, rate-limits it and routes it to servers, grants or code, each of which asks the paired
 * machines through callOn and returns a JSON string. Status lookups run in parallel on a daemon
 * pool and are cached per machine for TTL_MS. viaPanel remembers which non-member machines answer
 * only on the panel route. When a machine holds no grant yet, code publishes an Ask in pending,
 * blocks until answer completes it or askMs passes, and then approves and fetches the code, with
 * the semaphore allowing one open ask at a time.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.security.MessageDigest
import java.util.concurrent.Callable
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.oneapp.AppResult

/**
 * Same-device sign-in door for LibreSync: answers its `servers`, `grants` and `code` requests by
 * asking the paired machines, and asks the user before a new grant is approved.
 */
class AppLoginDoor(
    private val c: Controller,
    private val askMs: Long = 120_000,
    private val callsPerSecond: Int = 5,
) {
    /** The one open ask, or null when none is waiting. */
    var pending by mutableStateOf<Ask?>(null)
        /**
         * Only this class sets it; the UI reads it as Compose state and replies through answer.
         */
        private set

    /**
     * Held only while an Ask is open, so a second request that reaches the approval step is
     * refused rather than queued.
     */
    private val one = Semaphore(1)
    /**
     * Millisecond timestamps of accepted calls from the last second, oldest first; guarded by
     * synchronizing on itself.
     */
    private val recent = ArrayDeque<Long>()
    /**
     * Daemon threads keep fetches from holding the process open; fetchAll submits its lookups here
     * with invokeAll.
     */
    private val pool = Executors.newCachedThreadPool { Thread(it, "lp-applogin").apply { isDaemon = true } }
    /**
     * Keyed by Server.id; fresh lookups replace an entry, and calls that may change a grant remove
     * it.
     */
    private val cache = ConcurrentHashMap<String, Cached>()
    /**
     * True once a probe worked only through the panel route, false once the tunnel answered Ok; a
     * missing entry means neither has happened.
     */
    private val viaPanel = ConcurrentHashMap<String, Boolean>()

    /**
     * Every failure becomes an error JSON string instead of an exception: a rate-limited call, a
     * null or non-object line, or an unknown method gives E_REFUSED, and any exception from the
     * handlers gives E_UNREACHABLE.
     */
    fun handle(line: String?): String {
        if (!allowCall()) return error(E_REFUSED)
        val o = line?.let { runCatching { appJson.parseToJsonElement(it) as? JsonObject }.getOrNull() } ?: return error(E_REFUSED)
        return try {
            when ((o["method"] as? JsonPrimitive)?.contentOrNull) {
                "servers" -> servers()
                "code" -> code(wire = (o["server"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
                               device = (o["device"] as? JsonPrimitive)?.contentOrNull)
                "grants" -> grants()
                else -> error(E_REFUSED)
            }
        } catch (_: Exception) {
            error(E_UNREACHABLE)
        }
    }

    /**
     * Sliding one-second window: with callsPerSecond 5 and calls at 0, 100, 200, 300 and 400 ms, a
     * call at 900 ms is refused, but at 1000 ms the first entry is dropped and the call is
     * accepted. Refused calls are not recorded.
     */
    private fun allowCall(): Boolean = synchronized(recent) {
        // nanoTime is monotonic, so changes to the wall clock cannot shift the window.
        val t = System.nanoTime() / 1_000_000
        while (recent.isNotEmpty() && t - recent.first() >= 1000) recent.removeFirst()
        if (recent.size >= callsPerSecond) false else { recent.addLast(t); true }
    }

    /** Paired machines this device holds a key for. */
    private fun candidates(): List<Server> = c.servers.toList()
        .filter { it.paired != null && c.pair.keyOf(it) != null }

    /**
     * Waits at most 4 seconds overall; unfinished tasks are cancelled and their get throws, so
     * those machines, failed ones and ones whose status didn't parse are left out. Results keep
     * candidate order.
     */
    private fun fetchAll(fresh: Boolean): List<Pair<Server, Me>> {
        val cs = candidates()
        if (cs.isEmpty()) return emptyList()
        val tasks = cs.map { s -> Callable { s to me(s, fresh) } }
        return pool.invokeAll(tasks, 4, TimeUnit.SECONDS).mapNotNull { f ->
            runCatching { f.get() }.getOrNull()?.let { (s, m) -> s to (m ?: return@mapNotNull null) }
        }
    }

    /** Who this machine says we are and whether it lists LibreSync — cached for [TTL_MS]. */
    private fun me(s: Server, fresh: Boolean): Me? {
        // A cached entry counts only while its age is from 0 up to TTL_MS - 1 ms; a negative age,
        // from a clock that went back, forces a new lookup.
        if (!fresh) cache[s.id]?.let { if (c.p.now() - it.atMs in 0 until TTL_MS) return it.me }
        // `probe` lets a 404 on the tunnel fall back to the panel route.
        val r = callOn(s, probe = true) { a, k, sub, list -> c.pair.api.appLoginStatus(a, k, sub, list) }
        // Errors are not cached, so an unreachable machine is asked again on the next call.
        val ok = r as? AppResult.Ok ?: return null
        val me = parseMe(ok.value) ?: return null
        cache[s.id] = Cached(c.p.now(), me)
        return me
    }

    /**
     * The person is the name when non-blank, else the username, cleaned and capped at PERSON_MAX,
     * or empty when both are missing. runs means apps has an entry for APP, and approved requires
     * that entry's approved to be literally true. A missing or non-array apps makes the whole
     * answer unusable.
     */
    private fun parseMe(o: JsonObject): Me? {
        val person = o["person"] as? JsonObject
        val who = clean((person?.get("name") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            ?: (person?.get("username") as? JsonPrimitive)?.contentOrNull, PERSON_MAX)
        val grant = (o["apps"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.firstOrNull { (it["app"] as? JsonPrimitive)?.contentOrNull == APP } 
        if (o["apps"] !is JsonArray) return null
        return Me(who, grant != null, (grant?.get("approved") as? JsonPrimitive)?.booleanOrNull == true)
    }

    /**
     * Keeps machines that run the app for a known person and have a broker address; the shown
     * address prefers a named host, and the pin is looked up for that same address.
     */
    private fun servers(): String {
        val out = JsonArray(fetchAll(fresh = false).mapNotNull { (s, me) ->
            if (!me.runs || me.person.isBlank()) return@mapNotNull null
            val addr = brokerAddress(s) ?: return@mapNotNull null
            val display = namedAddress(s, addr)
            buildJsonObject {
                put("", wireId(s.id))
                put("name", clean(s.name, NAME_MAX))
                put("person", me.person)
                put("address", clean(display.trimEnd(*charArrayOf()), ADDRESS_MAX))
                put("", pinOf(s, display))
                put("approved", me.approved)
            }
        })
        return buildJsonObject { put("", 1); put("servers", out) }.toString()
    }

    /**
     * Unlike servers, keeps machines with a blank person or no broker address; only runs is
     * required.
     */
    private fun grants(): String {
        val out = JsonArray(fetchAll(fresh = false).mapNotNull { (s, me) ->
            if (!me.runs) return@mapNotNull null
            buildJsonObject {
                put("server", wireId(s.id)); put("name", clean(s.name, NAME_MAX)); put("approved", me.approved)
            }
        })
        return buildJsonObject { put("", 1); put("grants", out) }.toString()
    }

    /**
     * Bypasses the cache so the result reflects each machine's current grant state.
     */
    fun approvedServers(): List<Server> =
        fetchAll(fresh = true).filter { (_, me) -> me.runs && me.approved }.map { it.first }

    /** Revokes this device's LibreSync grant on one machine. True when the machine confirmed it, or
     *  answered 404 to a device that isn't a member. */
    fun revoke(serverId: String): Boolean {
        // Only machines this device holds a key for can be targeted; an unknown id returns false
        // without any network call.
        val s = candidates().find { it.id == serverId } ?: return false
        val r = callOn(s, probe = true) { a, k, sub, list ->
            c.pair.api.appLoginRevoke(a, k, APP, sub, list)
        }
        // Dropped whatever the outcome, so the next lookup asks the machine again.
        cache.remove(s.id)
        return when {
            r is AppResult.Ok -> true
            r is AppResult.Err && r.status == 404 -> s.paired?.isMember != true
            else -> false
        }
    }

    /**
     * Reads status directly instead of from the cache, because that status decides whether to
     * prompt. If a grant already exists, the first appLoginCode returns a code; 409 is the only
     * error that leads on to asking the user, then approving and requesting the code again.
     */
    private fun code(wire: String, device: String?): String {
        val s = candidates().find { wireId(it.id) == wire }
            ?: return error(E_NOT_SIGNED_IN)
        val viaNet = s.paired?.isMember == true

        val sr = callOn(s, probe = true) { a, k, sub, list -> c.pair.api.appLoginStatus(a, k, sub, list) }
        if (sr is AppResult.Err) return error(word(sr, viaNet, E_REFUSED))
        val me = parseMe((sr as AppResult.Ok).value) ?: return error(E_BAD)
        cache[s.id] = Cached(c.p.now(), me)
        if (!me.runs) return error(E_NOT_RUNNING)
        // Without a broker address there is nothing to show or pin, so the request ends before any
        // code call.
        val display = namedAddress(s, brokerAddress(s) ?: return error(E_UNREACHABLE))

        when (val cr = callOn(s, probe = false) { a, k, sub, list ->
                c.pair.api.appLoginCode(a, k, APP, PKG, sub, list) }) {
            is AppResult.Ok -> return codeGranted(s, display, me, cr.value)
            is AppResult.Err -> if (cr.status != 409) return error(word(cr, viaNet, E_NOT_RUNNING))
        }
        // Reached only after a 409; the cached status is dropped before the grant may change.
        cache.remove(s.id)

        // tryAcquire never waits: a request arriving while an ask is open is refused at once.
        if (!one.tryAcquire()) return error(E_REFUSED)
        val ask = Ask(server = clean(s.name, NAME_MAX), person = me.person, address = display)
        try {
            pending = ask
            // bringToFront is optional, and a failure there must not stop the ask.
            runCatching { c.bringToFront?.invoke() }
            // A timeout (120 seconds with the default askMs), an interruption or any other
            // exception counts as a denial.
            val allowed = try { ask.answer.get(askMs, TimeUnit.MILLISECONDS) }
                          catch (_: Exception) { false }
            if (!allowed) return error(E_REFUSED)
            ask.busy = true
            // A blank or missing device in the request falls back to this device's own name.
            val device1 = device?.takeIf { it.isNotBlank() } ?: c.pair.deviceName
            // For example, device "Tablet  A" is cleaned to "Tablet A" and capped at DEVICE_MAX
            // characters before going into the label.
            val named = "LibreSync on ${clean(device1, DEVICE_MAX)}"

            when (val apr = callOn(s, probe = false) { a, k, sub, list ->
                    c.pair.api.appLoginApprove(a, k, APP, PKG, named, sub, list) }) {
                is AppResult.Err -> return error(word(apr, viaNet, E_REFUSED))
                is AppResult.Ok -> Unit
            }
            // Approval changed the grant, so the cached status is stale.
            cache.remove(s.id)
            return when (val again = callOn(s, probe = false) { a, k, sub, list ->
                    c.pair.api.appLoginCode(a, k, APP, PKG, sub, list) }) {
                is AppResult.Ok -> codeGranted(s, display, me, again.value)
                is AppResult.Err -> error(word(again, viaNet, E_NOT_RUNNING))
            }
        } finally {
            // Completing with false has no effect if the user already answered; otherwise it fixes
            // the result so a late answer cannot change it. On every exit, including early returns
            // and exceptions, pending is cleared and the permit released.
            ask.answer.complete(false)
            pending = null
            one.release()
        }
    }

    /**
     * A code not matching CODE is rejected as E_BAD; the pin is looked up for box, the display
     * address the user was shown.
     */
    private fun codeGranted(s: Server, box: String, me: Me, o: JsonObject): String {
        val tok = ((o["code"] as? JsonPrimitive)?.contentOrNull ?: "")
        if (!CODE.matches(tok)) return error(E_BAD)
        return buildJsonObject {
            put("", 1); put("", true); put("code", tok)
            put("server", wireId(s.id)); put("", pinOf(s, box))
            put("name", clean(s.name, NAME_MAX)); put("person", me.person)
        }.toString()
    }

    /** Answers [ask]; unblocks the request waiting on it. */
    fun answer(ask: Ask, allow: Boolean) {
        // busy is set before the future completes, so it is already true when the waiting code
        // request resumes.
        if (allow) ask.busy = true
        ask.answer.complete(allow)
    }

    /**
     * Shared between the blocked code call and the UI, which shows server, person and address and
     * completes the future through answer.
     */
    class Ask(val server: String, val person: String, val address: String) {
        val answer = CompletableFuture<Boolean>()
        var busy by mutableStateOf(false)
    }

    /** Runs [f] through the tunnel. On a probe, a non-member whose tunnel answers 404 falls back to
     *  the panel route, and a working panel route is then used directly for later calls. */
    private fun callOn(
        s: Server, probe: Boolean,
        f: (api: String, sessionToken: String, panelFp: String?, preferSiblings: Boolean)
            -> AppResult<JsonObject>,
    ): AppResult<JsonObject> {
        // Non-probe calls go straight to the panel once a probe found that route working for this
        // non-member; otherwise they use the tunnel alone, with no fallback.
        val p = s.paired
        if (!probe && viaPanel[s.id] == true && p != null && !p.isMember)
            return callOnPanel(s, f, p)
        val tunnel = c.pair.onServerPublic(s) { a, k, sub -> f(a, k, sub, false) }
        if (!probe) return tunnel
        // Fallback happens only on a probe, only on 404 and only for a non-member; a member that
        // gets a 404 receives the tunnel error unchanged.
        if (tunnel is AppResult.Err && tunnel.status == 404 && p != null && !p.isMember) {
            val r = callOnPanel(s, f, p)
            if (r is AppResult.Ok) viaPanel[s.id] = true
            return r
        }
        // A tunnel success clears the panel preference, so later non-probe calls go back to the
        // tunnel.
        if (tunnel is AppResult.Ok) viaPanel[s.id] = false
        return tunnel
    }

    /** Calls [f] with a panel session for [s] and the pin recorded for that session's origin. */
    private fun callOnPanel(
        s: Server,
        f: (api: String, sessionToken: String, panelFp: String?, preferSiblings: Boolean)
            -> AppResult<JsonObject>,
        p: Paired?,
    ): AppResult<JsonObject> {
        // Without a panel session the result is an offline error, which word maps to
        // E_UNREACHABLE.
        val (api, sess) = c.pair.panelSessionAt(s)
            ?: return AppResult.Err("offline", "Couldn't reach ${s.name}.", offline = true)
        return f(api, sess.token, p?.pins?.get(c.pair.origin(api)), true)
    }

    /**
     * Checks run in order, so an offline error wins over its status, and a 404 with code no_key
     * gives E_NOT_SIGNED_IN rather than notFound. Anything unmatched, such as a 500, gives
     * E_UNREACHABLE.
     */
    private fun word(e: AppResult.Err, member: Boolean, notFound: String): String = when {
        e.offline || e.code == "offline" -> E_UNREACHABLE
        e.code == "no_key" || e.code == "device_revoked" || e.code == "not_panel" || e.status == 401 -> E_NOT_SIGNED_IN
        e.status == 404 -> notFound
        e.status == 403 || e.status == 429 || e.code == "forbidden" || e.code == "slow_down" -> E_REFUSED
        else -> E_UNREACHABLE
    }

    /**
     * Tries the panel address, then webUrl, then panelWays, and keeps the first whose host is
     * named; when none is, api is shown.
     */
    internal fun namedAddress(s: Server, api: String): String {
        val candidates = (listOfNotNull(c.pair.panelAddress(s), s.webUrl) + c.pair.panelWays(s)).filter { isNamed(it) }
        return candidates.firstOrNull() ?: api
    }

    /**
     * With appApiOnHostname set, the panel address or webUrl is used; otherwise the first api way
     * comes first, then those two. Null when all are missing.
     */
    internal fun brokerAddress(s: Server): String? =
        if (s.paired?.appApiOnHostname == true) c.pair.panelAddress(s) ?: s.webUrl
        else c.pair.apiWays(s).firstOrNull() ?: c.pair.panelAddress(s) ?: s.webUrl

    /**
     * The pin is lowercased before the check; an unknown origin or a pin not matching FP gives an
     * empty string.
     */
    private fun pinOf(s: Server, address: String): String {
        val pin = s.paired?.pins?.get(c.pair.origin(address))?.lowercase()

        return if (pin != null && FP.matches(pin)) pin else ""
    }

    private class Me(val person: String, val runs: Boolean, val approved: Boolean)
    private class Cached(val atMs: Long, val me: Me)

    companion object {
        const val APP = "libresync"
        const val PKG = "org.zalvotix.libresync"
        private val WIRE = Regex("")

        /** True when the URL's host has a letter and a dot, no ':', and doesn't end in .internal or .local. */
        fun isNamed(url: String): Boolean {
            val host = url.substringAfter("://").substringBefore('/').substringBefore(':').trim(*charArrayOf())
            if (host.isBlank() || ':' in host) return false
            if (host.count { Character.isLetter(it) } == 0) return false
            if (!host.contains('.')) return false
            return !host.endsWith(".internal") && !host.endsWith(".local")
        }

        const val E_NOT_SIGNED_IN = "not_signed_in"
        const val E_NOT_RUNNING = "not_running"
        const val E_APPROVAL = "approval_needed"
        const val E_UNREACHABLE = "unreachable"
        const val E_BAD = "bad_answer"
        const val E_REFUSED = "refused"

        /**
         * Length caps passed to clean for each text field sent out.
         */
        const val NAME_MAX = 60
        const val PERSON_MAX = 40
        // Bounds the device name put into the grant's label.
        private const val DEVICE_MAX = 40
        const val ADDRESS_MAX = 120
        const val TTL_MS = 30_000L

        private val CODE = Regex("")
        private val FP = Regex("")

        /**
         * Ids matching WIRE pass through unchanged; any other id is replaced by the first 32
         * characters of a string built from each byte of its SHA-256 digest, so the same id always
         * maps to the same wire id.
         */
        fun wireId(id: String): String {
            if (WIRE.matches(id)) return id
            val digest = MessageDigest.getInstance("SHA-256").digest(id.toByteArray(Charsets.UTF_8))
            return digest.joinToString("") { "".format(it) }.take(32)
        }

        fun clean(s: String?, max: Int): String =
            s?.filter { val t = Character.getType(it)
                     !Character.isISOControl(it) && t != Character.FORMAT.toInt()
                     && t != Character.LINE_SEPARATOR.toInt() && t != Character.PARAGRAPH_SEPARATOR.toInt() }
                ?.replace(Regex(" {2,}"), " ")?.trim()?.take(max) ?: ""

        /**
         * Every error reply in this class is built here.
         */
        fun error(word: String): String =
            buildJsonObject { put("", 1); put("", false); put("error", word) }.toString()
    }
}
