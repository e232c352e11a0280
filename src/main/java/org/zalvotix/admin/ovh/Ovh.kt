package org.zalvotix.admin.ovh

import java.security.SecureRandom
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.provider.HostFailure

/** OVH endpoints, manager links and signed API calls. */
object Ovh {
    /**
     * Any value outside this list still resolves: api() and the URL builders fall back to the eu
     * hosts.
     */
    val endpoints = listOf("eu", "ca", "us")

    /**
     * API base for a region; a full URL is used as given, without trailing slashes. LP_BASES' "ovh"
     * URL, when set, stands in for every region's endpoint.
     */
    fun api(endpoint: String): String = when {
        endpoint.startsWith("http://") || endpoint.startsWith("https://") -> endpoint.trimEnd('/')
        ProviderHub.envBases["ovh"] != null -> ProviderHub.envBases.getValue("ovh").trimEnd('/')
        endpoint == "ca" -> "https://ca.api.ovh.com/1.0"
        endpoint == "us" -> "https://api.us.ovhcloud.com/1.0"
        else -> "https://eu.api.ovh.com/1.0"
    }

    fun createTokenUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://ca.api.ovh.com/createToken/"
        "us" -> "https://api.us.ovhcloud.com/createToken/"
        else -> "https://eu.api.ovh.com/createToken/"
    }

    /** Create-token link with GET /me and every rule's right pre-filled, in random order, with unlimited validity. */
    fun createTokenPrefilledUrl(endpoint: String): String {
        // GET /me leads the list, and distinct() drops any rule pair equal to it or repeated.
        // Example: two rules with the same method and path give one query entry.
        val qs = (listOf("GET" to "/me") + OvhRights.rules.map { it.method to it.path })
            .distinct()
            .shuffled(SecureRandom())
            .joinToString("&") { "${it.first}=${it.second}" }
        // validity always comes last, after the shuffled pairs.
        return createTokenUrl(endpoint) + "?$qs&validity=Unlimited"
    }

    fun createAppUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://ca.api.ovh.com/createApp/"
        "us" -> "https://api.us.ovhcloud.com/createApp/"
        else -> "https://eu.api.ovh.com/createApp/"
    }

    fun apiKeysUrl(endpoint: String): String = when (endpoint) {
        "ca" -> "https://manager.ca.ovhcloud.com/#/iam/api-keys"
        "us" -> "https://manager.us.ovhcloud.com/#/iam/api-keys"
        else -> "https://manager.eu.ovhcloud.com/#/iam/api-keys"
    }

    /**
     * Always the eu manager host, whatever endpoint the keys belong to.
     */
    fun panelUrl(service: String): String =
        "https://manager.eu.ovhcloud.com/#/dedicated/vps/$service/dashboard"

    /** The signature a signed call carries. */
    fun signature(
        crypto: Crypto, secret: String, consumer: String, method: String,
        url: String, body: String, ts: String,
    ): String =
        "$1$" + crypto.sha1Hex(listOf(secret, consumer, method, url, body, ts).joinToString("+"))

    /** Asks OVH for the VPS console link with a signed POST, using the server's time as timestamp. */
    fun consoleUrl(
        crypto: Crypto, http: Http, endpoint: String, keys: OvhKeys, service: String,
    ): String {
        val base = api(endpoint)
        // The exact string signed below must equal the one posted to, or the signature will not
        // match.
        val url = "$base/vps/$service/getConsoleUrl"
        // The timestamp comes from OVH rather than the device clock, so a skewed phone clock
        // cannot fail the signature.
        val times = http.get("$base/auth/time")
        if (times.code != 200) throw Failure(times.code, "OVH time ${times.code}")
        val ts = times.body.trim()
        // The body is empty, so the signed text has two plus signs together, e.g.
        // "s+c+POST+<url>++123".
        val r = http.post(
            url,
            mapOf(
                "X-Ovh-Application" to keys.ak,
                "X-Ovh-Consumer" to keys.ck,
                "X-Ovh-Timestamp" to ts,
                "X-Ovh-Signature" to signature(crypto, keys.secret, keys.ck, "POST", url, "", ts),
                "Content-Type" to "application/json",
            ),
            "",
        )
        if (r.code !in 200..299) throw Failure(r.code, "OVH answered ${r.code}")
        // The answer must be a bare JSON string; an object or array fails the cast.
        return try {
            (Json.parseToJsonElement(r.body) as JsonPrimitive).content
        } catch (e: Exception) {
            // Code 0 marks an answer that could not be read, not an HTTP status.
            throw Failure(0, "OVH gave an answer this app does not understand")
        }
    }

    class Failure(code: Int, message: String) : HostFailure(code, message)
}
