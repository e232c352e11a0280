package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

import org.zalvotix.admin.health.LpCli

/**
 * The pure reading half of making a connection: checking what a server said back
 * and what the person typed, then telling each refusal as what to do instead. No
 * I/O here.
 */
object LinkRead {
    /**
     * Three groups of four from an alphabet without I, O, 0 or 1, for example ABCD-EF23-GH45.
     */
    private val CODE = Regex("[A-HJ-NP-Z2-9]{4}(-[A-HJ-NP-Z2-9]{4}){2}")
    private val HEX64 = Regex("[A-Fa-f0-9]{64}")
    /**
     * A name of up to 253 characters, or a bracketed IPv6 address, then a port of one to five
     * digits.
     */
    private val HOSTPORT = Regex("[A-Za-z0-9.-]{1,253}:[0-9]{1,5}|\\[[0-9A-Fa-f:]{2,39}\\]:[0-9]{1,5}")

    /**
     * Only JSON strings count. Numbers, booleans and null give null.
     */
    private fun str(e: JsonElement?): String? = (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** The shape of a connect code, before the server is asked. */
    fun codeOk(c: String) = CODE.matches(c)

    /** A host and a port, with a host that cannot be a flag. */
    fun hostPortOk(a: String) = HOSTPORT.matches(a) && !a.startsWith("-")

    /**
     * What a `host:port` point is, given a web address or a bare `host:port`. Null
     * when it is neither.
     */
    fun hostPort(url: String): String? {
        val h = url.trim().removePrefix("https://").substringBefore('/')
        var hp = h.takeIf { it.isNotBlank() } ?: return null
        // An unbracketed IPv6 address already has colons, so it gets no port and fails the
        // pattern.
        if (hp.startsWith("[")) {
            if (!hp.contains("]:")) hp += ":443"
        } else if (!hp.contains(':')) {
            hp += ":443"
        }
        return hp.takeIf { hostPortOk(it) }
    }

    /** The opened connection a server answered, or what was wrong. */
    fun opened(out: String): Pair<ConnectOpened?, String?> {
        // This marker is checked before the JSON, since such output carries none.
        if (out.contains("lp-no-cli")) return null to "ZalvoTix isn't on this server."
        val obj = LpCli.json(out) ?: return null to (InviteLines.last(out) ?: "The server didn't answer.")
        // Compared by content, so both false and "false" count as a refusal.
        if ((obj["ok"] as? JsonPrimitive)?.contentOrNull == "false") {
            val err = obj["error"]
            // The message is taken from the top level, else from error.message, else from error
            // itself as a string.
            val m = str(obj["message"]) ?: ((err as? JsonObject)?.let { str(it["message"]) } ?: str(err))
            return null to if (m == "webui_down" || (m != null && m.contains("webui"))) {
                "ZalvoTix's own page isn't running on this server. Start it, then try again."
            } else m ?: "The server didn't open the connection."
        }
        val code = str(obj["code"]) ?: return null to "The server answered with a code that isn't valid."
        if (!codeOk(code)) return null to "The server answered with a code that isn't valid."
        // Accepts "SHA256:" and colon-separated hex. It must come down to exactly 64 hex digits,
        // then it is lowercased.
        val fp = str(obj["fingerprint"])?.removePrefix("SHA256:")?.replace(":", "")
        if (fp == null || !HEX64.matches(fp)) return null to "The server answered with a certificate fingerprint that isn't valid."
        // Non-string entries are dropped. Anything hostPort() rejects is dropped too, and
        // duplicates are removed.
        val addrs = ((obj["addresses"] as? JsonArray)?.mapNotNull(::str) ?: emptyList()) +
            listOfNotNull(str(obj["address"]))
        val hostPorts = addrs.mapNotNull(::hostPort).distinct()
        // A missing expiry becomes an empty string.
        return ConnectOpened(code, str(obj["expires"]) ?: "", hostPorts, fp.lowercase()) to null
    }

    /**
     * What an accept answered, or *why not*: a verdict the person acts on, which no
     * generic error could give.
     */
    fun accept(exit: Int, out: String): AcceptResult {
        val obj = LpCli.json(out) ?: return AcceptResult(false, null, InviteLines.last(out) ?: "The LibreBackup did not answer.", null)
        // Only an explicit true is success. A missing or other ok is read as a refusal.
        if ((obj["ok"] as? JsonPrimitive)?.contentOrNull == "true") {
            return AcceptResult(true, null, str(obj["message"]) ?: "", null)
        }
        val err = obj["error"] as? JsonObject
        // Install details may sit inside the error or at the top level.
        val install = ((err?.get("install") ?: obj["install"]) as? JsonObject)?.let {
            AcceptInstall(str(it["name"]) ?: "", str(it["version"]) ?: "", str(it["fingerprint"]) ?: "")
        }
        return AcceptResult(
            ok = false,
            errorCode = str(err?.get("code")),
            message = str(err?.get("message")) ?: str(obj["message"]) ?: "The LibreBackup refused.",
            install = install,
        )
    }

    /** An accept result worded as what the person should do next. */
    fun words(r: AcceptResult, who: String, bs: String, source: String): String =
        when (r.errorCode) {
            "bad_link" -> "$bs couldn't set up the private link to $who. ${r.message}"
            "confirm_fingerprint" -> "The fingerprint didn't match what $who showed, so nothing was sent."
            "unreachable" -> "$bs couldn't reach $who. $who may be off, or only reachable from its trusted places: add $bs's address there, or join them with a private network first."
            "refused" -> "$who refused the connection. The code may have been used or have run out: make a new one and try again."
            "exists" -> "$bs already has a source called '$source'. Pick another name, or open that one."
            "bad_code" -> "That code isn't the right shape. It is three groups of four letters and digits."
            "bad_name" -> "The name '$source' can't be used. Use 3 to 40 letters, digits or dashes."
            else -> r.message.ifBlank { "$bs didn't add $who." }
        }
}
