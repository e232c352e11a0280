package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ui.WayKind

/**
 * Opens a server's backup panel already signed in, by asking LibreBackup
 * for a one-use sign-in (`librebackup panel session`).
 *
 * When LibreBackup is older than that command, the panel opens at its
 * sign-in page and says so.
 */
class BackupPanel(private val c: Controller) {

    /** The addresses each server's backup panel answers on, by server id. */
    val ways = mutableStateMapOf<String, List<String>>()

    /** The kind of each known panel address, keyed by the address. */
    val kinds = mutableStateMapOf<String, WayKind>()

    /** The known addresses plus the server's own web address, without repeats. */
    fun waysOf(s: Server): List<String> =
        (ways[s.id].orEmpty() + listOfNotNull(s.webUrl?.trimEnd('/'))).distinct()

    private fun remember(s: Server, h: PanelHandoff) {
        if (h.ways.isEmpty()) return
        kinds.putAll(h.ways.mapNotNull { w -> kindOf(w.kind)?.let { w.url to it } })
        ways[s.id] = h.ways.map { it.url }
    }

    /** Asks the backup for its panel addresses only, and remembers them. */
    suspend fun loadWays(s: Server) {
        val cmd = script(null, "/", true) ?: return
        val r = c.caps.run(s, cmd, 30)
        parse(r.out)?.let { remember(s, it) }
    }

    /** The [addresses] whose `/login` page answers with a status below 500. */
    suspend fun answering(addresses: List<String>): Set<String> =
        withContext(c.p.io) {
            addresses.map { a ->
                c.scope.async(c.p.io) {
                    a to runCatching {
                        val code = c.p.http.get(a.trimEnd('/') + "/login", true, 4000).code
                        code in 200 until 500
                    }.getOrDefault(false)
                }
            }.awaitAll()
        }.filter { it.second }.map { it.first }.toSet()

    /** What [plan] hands back: where to open the panel, a note to show with
     *  it, or the error to show when there is nowhere to go. */
    class Plan(val url: String?, val note: String? = null, val error: String? = null)

    /**
     * Where to open [s]'s panel at [path]: the signed-in address when the
     * backup hands out a token, else the plain address with a note why.
     */
    suspend fun plan(
        s: Server,
        path: String, via: String?, saved: String?,
    ): Plan {
        val host = (via ?: saved)?.trimEnd('/')?.takeIf { it.isNotBlank() }
        val cmd = script(host?.let(::hostOf), path)
            ?: return Plan(host, error = "That address or page doesn't look right.")
        val r = c.caps.run(s, cmd, 30)
        val h = parse(r.out)
        if (h != null) remember(s, h)
        // The address we were given, else the first one the backup names,
        // else the server's own web address.
        val base = host ?: h?.ways?.firstOrNull()?.url ?: s.webUrl?.trimEnd('/')
        val token = h?.token
        if (token != null && base != null) return Plan("$base/app-signin?t=$token")

        val url = base?.let { it + path.takeIf { p -> p != "/" }.orEmpty() }
        val note = when {
            r.exit == 255 ->
                "Couldn't reach ${s.name} over SSH, so the panel opens at its sign-in page."
            refusal(r.out) != null -> refusal(r.out)!!
            else -> OLDER
        }
        return if (url == null)
            Plan(null, error = "Couldn't find ${s.name}'s panel address. $note")
        else
            Plan(url, note = note)
    }

    /**
     * Open [s]'s panel at [path], signed in when the backup supports it.
     */
    suspend fun open(s: Server, path: String, via: String?) {
        val p = plan(s, path, via, c.pair.panelAddress(s))
        val url = p.url
        if (url == null) {
            c.say(p.error ?: "Couldn't open ${s.name}'s panel.", true)
            return
        }
        p.note?.let { c.say(it) }
        c.openWeb(s, url, "${s.name} · LibreBackup", backup = true)
    }

    companion object {
        const val OLDER =
            "This LibreBackup is older than the app's sign-in, so you may be asked to sign in. Update it to open signed in."

        private val TOKEN = Regex("")
        private val HOST = Regex("")
        private val PATH = Regex("")

        private fun s(e: JsonElement?): String? =
            (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

        /** The panel session the CLI printed, or null when [out] is not one. */
        fun parse(out: String): PanelHandoff? {
            val o = LpCli.json(out) ?: return null
            if (!LpCli.schemaOf(o).startsWith("librebackup.panel-session/")) return null
            val ways = (o["addresses"] as? JsonArray).orEmpty().mapNotNull { e ->
                val w = e as? JsonObject ?: return@mapNotNull null
                val url = s(w["url"])?.trimEnd('/')
                    ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
                    ?: return@mapNotNull null
                PanelHandoff.Way(url, s(w["kind"]) ?: "")
            }
            val token = s(o["token"])?.takeIf { TOKEN.matches(it) }
            return PanelHandoff(token, s(o["host"]), ways)
        }

        /** The backup's refusal message, or null when [out] is not an error. */
        fun refusal(out: String): String? {
            val o = LpCli.json(out) ?: return null
            if (!LpCli.schemaOf(o).startsWith("librebackup.error/")) return null
            return s((o["error"] as? JsonObject)?.get("message")) ?: "The LibreBackup refused."
        }

        /** The host part of a URL, keeping an IPv6 literal's brackets. */
        fun hostOf(address: String): String {
            val h = address.substringAfter("://").substringBefore('/')
            return if (h.startsWith("[")) h.substringBefore(']') + "]" else h.substringBefore(':')
        }

        /** The shell script asking the backup for a panel session, or null
         *  when [host] or [path] does not have an acceptable shape. */
        fun script(host: String?, path: String, addressesOnly: Boolean = false): String? {
            if (host != null && !HOST.matches(host)) return null
            if (path != "/" && !PATH.matches(path)) return null
            val args = (if (host != null) " --host " + MoveCli.quote(host) else "") +
                (if (path != "/") " --next " + MoveCli.quote(path) else "") +
                (if (addressesOnly) " --addresses" else "")
            return "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                "\$S librebackup panel session --json" + args + " 2>&1\n"
        }

        fun kindOf(k: String): WayKind? = when (k) {
            "public" -> WayKind.PUBLIC
            "" -> WayKind.HOME
            "" -> WayKind.VPN
            else -> null
        }
    }
}
