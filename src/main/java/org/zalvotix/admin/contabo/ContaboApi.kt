package org.zalvotix.admin.contabo

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.math.round
import kotlin.random.Random

import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int_
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * Contabo speaks oauth2 rather than a signed request, so the bearer is held in memory and
 * renewed thirty seconds early, and a call refused with 401 is tried once more with a fresh
 * one.
 */
class ContaboApi(
    private val http: Http,
    private val keys: ContaboKeys,
    private val clock: () -> Long,
    val base: String = API,
    private val authUrl: String = AUTH,
    private val requestId: () -> String = ::randomRequestId,
) {
    /** What came back, kept so a refusal can be read as Contabo wrote it. */
    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        fun json(): JsonElement? = try { Json.parseToJsonElement(body) } catch (e: Exception) { null }

        /** The message may come as an array; its texts are then joined. */
        fun message(): String? {
            val o = obj(json()) ?: return null
            when (val m = o["message"]) {
                is JsonArray -> return m.mapNotNull { it.text() }.joinToString("; ")
                    .ifBlank { null }
                null -> {}
                else -> m.text()?.let { return it }
            }
            return o.str("error_description") ?: o.str("error")
        }
    }

    private var token: String? = null
    private var tokenUntil = 0L

    /** Letters and digits pass; every other byte becomes a percent escape. */
    private fun enc(v: String): String = buildString {
        for (b in v.encodeToByteArray()) {
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "") append(ch)
            else {
                append('%')
                append("0123456789ABCDEF"[c shr 4])
                append("0123456789ABCDEF"[c and 0xf])
            }
        }
    }

    private fun token(force: Boolean = false): String {
        if (!force) token?.let { if (clock() < tokenUntil) return it }
        val body = listOf(
            "client_id" to keys.clientId, "client_secret" to keys.clientSecret,
            "username" to keys.user, "password" to keys.password, "grant_type" to "password",
        ).joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        val got = http.request(
            "POST", authUrl,
            mapOf("Content-Type" to "application/x-www-form-urlencoded", "Accept" to "application/json"),
            body,
        )
        if (!got.ok()) {
            val why = Reply(got.code, got.body).message()
            val msg = when (got.code) {
                401, 400, 403 -> "Contabo does not accept these logins${why?.let { " ($it)" } ?: ""}. Check all four codes."
                429 -> "Contabo says too many requests. Wait a minute and try again."
                else -> "Contabo's login answered ${got.code}."
            }
            throw ContaboFailure(got.code, msg)
        }
        val o = try { obj(Json.parseToJsonElement(got.body)) } catch (e: Exception) { null }
        val t = o?.str("access_token")
            ?: throw ContaboFailure(0, "Contabo gave an answer this app does not understand")
        val exp = o.int_("expires_in") ?: 300
        token = t
        tokenUntil = clock() + (exp - 30).coerceAtLeast(5) * 1000L
        return t
    }

    private fun HttpResult.ok() = code in 200..299

    /** Drop the cached bearer, so the next call signs in fresh. */
    fun forget() {
        token = null
        tokenUntil = 0L
    }

    /**
     * One call, with a fresh `x-request-id` each time. A body is sent as JSON. On a 401 the call
     * is tried once more with a new bearer.
     */
    fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String> = emptyMap()): Reply {
        val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
        val url = "${base.trimEnd(*charArrayOf())}$path$qs"
        val text = body?.toString() ?: ""
        val first = callOnce(method, url, body, text, token())
        if (first.code != 401) return first
        return callOnce(method, url, body, text, token(force = true))
    }

    private fun callOnce(method: String, url: String, body: JsonElement?, text: String, bearer: String): Reply {
        val headers = mutableMapOf(
            "Authorization" to "Bearer $bearer",
            "x-request-id" to requestId(),
            "Accept" to "application/json",
        )
        if (body != null) headers["Content-Type"] = "application/json"
        val got = http.request(method, url, headers, text)
        return Reply(got.code, got.body)
    }

    private fun need(r: Reply, what: String): Reply =
        if (r.ok) r else throw ContaboFailure(r.code, "$what: ${r.message() ?: "Contabo answered ${r.code}"}")

    /** How many servers the account has, from the paging envelope, or counted from the one page read. */
    fun check(): Int {
        val got = need(
            call("GET", "/v1/compute/instances", query = mapOf("size" to "1")),
            "Contabo would not list your servers",
        )
        val pages = obj(obj(got.json())?.get("_pagination"))?.get("totalElements").num()
            ?.toInt()
        return pages ?: dataOf(got).size
    }

    private fun dataOf(r: Reply): List<JsonObject> =
        arr(obj(r.json())?.get("data")).orEmpty().mapNotNull { obj(it) }

    private fun instanceOf(o: JsonObject) = run {
        val addr = obj(obj(o["ipConfig"])?.get(""))
        val ip = addr?.str("")?.takeIf { it.isNotBlank() }
        ContaboInstance(
            o["instanceId"].num()?.toLong()?.toString() ?: o.str("instanceId").orEmpty(),
            o.str("name").orEmpty(), o.str("displayName").orEmpty(),
            o.str("status") ?: "unknown", ip,
            o.str("productId").orEmpty(), o.str("productName"),
            o.int_("cpuCores"), o["ramMb"].num()?.let { round(it / 1024.0).toInt() },
            o["diskMb"].num()?.let { round(it / 1024.0).toInt() },
            o.str("regionName"), o.str("region"),
            o.str("cancelDate")?.take(10), o.str("errorMessage"),
        )
    }

    /** Every instance on the account, page by page, so the picker shows what there is. */
    fun instances(): List<ContaboInstance> {
        val all = mutableListOf<ContaboInstance>()
        for (page in 1..20) {
            val got = need(
                call("GET", "/v1/compute/instances", query = mapOf("page" to page.toString(), "size" to "100")),
                "Contabo would not list your servers",
            )
            all += dataOf(got).map(::instanceOf)
            val pages = obj(obj(got.json())?.get("_pagination"))?.get("totalPages").num()
                ?.toInt() ?: 1
            if (page >= pages) break
        }
        return all
    }

    /** One server. */
    fun instance(id: String): ContaboInstance {
        val got = need(call("GET", "/v1/compute/instances/$id"), "Contabo would not describe the server")
        return dataOf(got).firstOrNull()?.let(::instanceOf)
            ?: throw ContaboFailure(0, "Contabo gave an answer this app does not understand")
    }

    fun start(id: String) {
        need(call("POST", "/v1/compute/instances/$id/actions/start"), "Contabo would not start the server")
    }

    fun stop(id: String) {
        need(call("POST", "/v1/compute/instances/$id/actions/stop"), "Contabo would not stop the server")
    }

    fun restart(id: String) {
        need(call("POST", "/v1/compute/instances/$id/actions/restart"), "Contabo would not restart the server")
    }

    /** Boots the rescue system with the given SSH secret. */
    fun rescue(id: String, sshSecretId: Long) {
        need(call("POST", "/v1/compute/instances/$id/actions/rescue",
            buildJsonObject { putJsonArray("sshKeys") { add(sshSecretId) } }),
            "Contabo would not start the rescue system")
    }

    /** The standard Debian images Contabo can install, newest version first. */
    fun debianImages(): List<ContaboImage> {
        val got = need(
            call("GET", "/v1/compute/images", query = mapOf("standardImage" to "true", "search" to "debian", "size" to "100")),
            "Contabo would not list the systems it can install",
        )
        return dataOf(got).mapNotNull { o ->
            val name = o.str("name") ?: return@mapNotNull null
            if (!name.contains("debian", ignoreCase = true)) return@mapNotNull null
            ContaboImage(o.str("imageId") ?: return@mapNotNull null, name, o.str("version"))
        }.sortedByDescending {
            ("".toRegex().find(it.version ?: it.name)?.value?.toDoubleOrNull() ?: 0.0)
        }
    }

    /**
     * The id of the stored SSH secret for a public key: a secret listed under the key's name whose
     * value carries the same key is reused, otherwise a new one is saved.
     */
    fun sshSecret(publicKey: String): Long {
        val mine = publicKey.trim()
        val parts = mine.split(*charArrayOf())
        if (parts.size < 2 || !parts[0].let { it.startsWith("ssh-") || it.startsWith("") || it.startsWith("") })
            throw ContaboFailure(0, "That does not look like an SSH public key")
        val name = "ZalvoTix ${parts[1].takeLast(12)}"

        dataOf(need(call("GET", "/v1/secrets", query = mapOf("type" to "ssh", "name" to name, "size" to "100")),
            "Contabo would not list your SSH keys")).forEach { row ->
            val id = row["secretId"].num()?.toLong() ?: return@forEach
            val body = runCatching { dataOf(need(call("GET", "/v1/secrets/$id"), "Contabo would not show an SSH key")).firstOrNull() }
                .getOrNull()?.str("value")?.trim()?.split(*charArrayOf())?.getOrNull(1)
            if (body == parts[1]) return id
        }

        val newSecret = buildJsonObject {
            put("name", name)
            put("value", mine)
            put("type", "ssh")
        }
        val made = dataOf(need(call("POST", "/v1/secrets", newSecret), "Contabo would not save the SSH key")).firstOrNull()
        return made?.get("secretId").num()?.toLong()
            ?: throw ContaboFailure(0, "Contabo gave no id for the SSH key")
    }

    /** Orders a server and returns the new instance's id. */
    fun create(productId: String, region: String, imageId: String,
               sshSecretId: Long, period: Int, displayName: String): String {
        val body = buildJsonObject {
            put("productId", productId)
            put("region", region)
            put("imageId", imageId)
            put("period", period)
            putJsonArray("sshKeys") { add(sshSecretId) }
            put("defaultUser", "root")
            put("displayName", displayName)
        }
        val got = need(call("POST", "/v1/compute/instances", body), "Contabo would not take the order")
        val made = dataOf(got).firstOrNull()
            ?: throw ContaboFailure(0, "Contabo gave no server for the order")
        val id = made["instanceId"].num()?.toLong()?.toString()
            ?: throw ContaboFailure(0, "Contabo gave no id for the new server")
        return id
    }

    /** Erase the disk and put a fresh system and key on. */
    fun reinstall(id: String, imageId: String, sshSecretId: Long) {
        val body = buildJsonObject {
            put("imageId", imageId)
            putJsonArray("sshKeys") { add(sshSecretId) }
            put("defaultUser", "root")
        }
        need(call("PUT", "/v1/compute/instances/$id", body), "Contabo would not reinstall the server")
    }

    companion object {
        const val API = "https://api.contabo.com"
        const val AUTH = "https://auth.contabo.com/auth/realms/contabo/protocol/openid-connect/token"

        /** The real Contabo endpoints, or a stand-in base when one is given. */
        fun at(http: Http, keys: ContaboKeys, clock: () -> Long, standIn: String?): ContaboApi =
            if (standIn.isNullOrBlank()) ContaboApi(http, keys, clock)
            else { val b = standIn.trimEnd(*charArrayOf()); ContaboApi(http, keys, clock, b, "$b/auth/realms/contabo/protocol/openid-connect/token") }

        /** A random id in the shape of a version 4 UUID, made fresh for each call. */
        fun randomRequestId(): String = buildString {
            val r = Random.Default
            repeat(32) { i ->
                if (i == 8 || i == 12 || i == 16 || i == 20) append('-')
                append(when (i) { 12 -> '4'; 16 -> "89ab"[r.nextInt(4)]; else -> "0123456789abcdef"[r.nextInt(16)] })
            }
        }
    }
}
