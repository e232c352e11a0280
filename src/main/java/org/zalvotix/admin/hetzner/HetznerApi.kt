package org.zalvotix.admin.hetzner

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.int_
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.ovh.text
import org.zalvotix.admin.platform.Http

/**
 * The Hetzner cloud API, spoken on the phone.
 *
 * The token never reaches a URL, a log or the error text the user reads.
 */
class HetznerApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) }) {

    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        fun json(): JsonObject? = try {
            Json.parseToJsonElement(body).obj
        } catch (_: Exception) {
            null // an HTML error page from a proxy says nothing readable
        }

        /** Hetzner's own sentence for the failure, when it gave one. */
        fun message(): String? =
            json()?.get("error")?.obj?.str("message")

        /** Hetzner's code for the failure, from `error.code`. */
        fun errorCode(): String? =
            json()?.get("error")?.obj?.str("code")
    }

    /** One request to the API; the token rides in the Authorization header. */
    fun call(method: String, path: String, body: JsonElement? = null, query: Map<String, String> = emptyMap()): Reply {
        val qs = if (query.isEmpty()) "" else
            "?" + query.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val r = http.request(
            method, base.trimEnd(*charArrayOf()) + path + qs,
            buildMap {
                put("Authorization", "Bearer $token")
                put("Accept", "application/json")
                if (body != null) put("Content-Type", "application/json")
            },
            body?.toString() ?: "",
        )
        return Reply(r.code, r.body)
    }

    private fun enc(v: String) = buildString {
        for (b in v.encodeToByteArray()) {
            val c = b.toInt() and 0xff
            val ch = c.toChar()
            if (ch in 'A'..'Z' || ch in 'a'..'z' || ch in '0'..'9' || ch in "") append(ch)
            else append('%').append("0123456789ABCDEF"[c shr 4]).append("0123456789ABCDEF"[c and 0xf])
        }
    }


    /** The failure, in the operator's words. Hetzner's own message rides along when it gave one. */
    private fun need(r: Reply, what: String): Reply {
        if (r.ok) return r
        val reason = when (r.code) {
            401 -> "Hetzner does not accept this token"
            403 -> "this token may not do that (it needs Read & Write)"
            429 -> "too many requests, wait a minute and try again"

            // resource_unavailable: Hetzner has none of this size left in the chosen place.
            // invalid_input with "unsupported location": that place no longer sells this size.
            else -> when {
                r.json()?.get("error")?.obj?.str("code") == "resource_unavailable" ->
                    "Hetzner has none of this size left in that place right now. " +
                        "Pick another place or size; nothing was ordered"

                r.json()?.get("error")?.obj?.str("code") == "invalid_input" &&
                    r.message().orEmpty().contains("unsupported location") ->
                    "Hetzner no longer sells this size in that place. " +
                        "Pick another place or size; nothing was ordered"
                else -> r.message() ?: "Hetzner answered ${r.code}"
            }
        }
        throw HetznerFailure(r.code, "$what: $reason")
    }

    /** Every page of a list keyed `{ key: [...], meta: { pagination: { next_page } } }`. */
    private fun listAll(
        path: String, key: String, query: Map<String, String> = emptyMap(), what: String,
    ): List<JsonObject> {
        val all = mutableListOf<JsonObject>()
        var page = 1
        while (page <= 40) { // the cap keeps a server that keeps saying "more" from spinning forever
            val body = need(
                call("GET", path, null, query + ("page" to "$page") + ("per_page" to "50")),
                what,
            ).json()
            all += body?.get(key)?.arr.orEmpty().mapNotNull { it.obj }
            val pagination = body?.get("meta")?.obj?.get("pagination")?.obj
            val next = pagination?.get("next_page")
            if (next == null || next == JsonNull) break
            page = next.text?.toIntOrNull() ?: break
        }
        return all
    }

    /**
     * Whether the token works. It says nothing about whether it may create, so that
     * failure waits for the order, with its own words.
     */
    fun check() {
        need(call("GET", "/server_types", null, query = mapOf("per_page" to "1")), "Hetzner would not answer")
    }

    /**
     * Where Hetzner builds servers, with each place's city and country where Hetzner
     * says them: the city is what the operator is choosing without having heard of
     * Falkenstein.
     */
    fun locations(): List<HetznerLocation> =
        listAll("/locations", "locations", what = "Hetzner would not list its places").mapNotNull {
            HetznerLocation(
                name = it.str("name") ?: return@mapNotNull null,
                city = it.str("city").orEmpty(),
                country = it.str("country").orEmpty(),
                description = it.str("description").orEmpty(),
            )
        }

    /** Hetzner's own price shape: a net and a gross string per location, the VAT beside the charge. */
    private fun price(o: JsonObject?, k: String): Pair<Double, Double>? {
        val p = o?.get(k)?.obj ?: return null
        val net = (p["net"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: return null
        val gross = (p["gross"] as? JsonPrimitive)?.content?.toDoubleOrNull() ?: net
        return net to gross
    }

    /**
     * The server types that are not deprecated, each with its monthly prices in the places
     * that are not leaving. Cheapest first.
     */
    fun serverTypes(): List<HetznerType> {
        val out = mutableListOf<HetznerType>()
        for (t in listAll("/server_types", "server_types", what = "Hetzner would not list its server types")) {
            if ((t["deprecated"] as? JsonPrimitive)?.booleanOrNull == true) continue
            if (!t.str("architecture").isNullOrEmpty()) continue
            val name = t.str("name") ?: continue
            val leaving = t["locations"]?.arr?.mapNotNull { it.obj }
                ?.filter { it["deprecation"] != null && it["deprecation"] != JsonNull }
                ?.mapNotNull { it.str("name") }?.toSet().orEmpty()
            val prices = mutableMapOf<String, HetznerPrice>()
            for (p in t["prices"]?.arr?.mapNotNull { it.obj } ?: emptyList()) {
                val loc = p.str("location") ?: continue
                if (loc in leaving) continue
                val (net, gross) = price(p, "price_monthly") ?: continue
                prices[loc] = HetznerPrice(net, gross)
            }
            if (prices.isEmpty()) continue
            out += HetznerType(
                name = name,
                description = t.str("description").orEmpty(),
                cores = t.int_("cores") ?: 0,
                memoryGb = t["memory"].num ?: 0.0,
                diskGb = t["disk"].num?.toInt() ?: 0,
                prices = prices,
            )
        }
        return out.sortedBy { ty -> ty.prices.values.minOf { it.net } }
    }

    /** The version an image carries: os_version when Hetzner gives it, the name otherwise. */
    private fun versionKey(o: HetznerImage): Double =
        Regex("").find(o.osVersion ?: o.name)?.value?.toDoubleOrNull() ?: 0.0

    /** The Debian installs the cloud offers, newest version first. Deprecated images are left out. */
    fun debianImages(): List<HetznerImage> {
        val raw = listAll(
            "/images", "images",
            query = mapOf("type" to "system", "os_flavor" to "debian", "architecture" to "", "status" to "available"),
            what = "Hetzner would not list the systems it can install",
        )
        return raw.mapNotNull { img ->
            val name = img.str("name") ?: return@mapNotNull null
            if (!name.contains("debian", ignoreCase = true)) return@mapNotNull null
            if (img["deprecated"] != null && img["deprecated"] != JsonNull) return@mapNotNull null
            img[""].num?.let { HetznerImage(id = it.toLong(), name = name, osVersion = img.str("os_version")) }
        }.sortedByDescending { versionKey(it) }
    }

    /** This key's id on the account: reused when the cloud already holds it, registered when it does not. */
    fun sshKey(publicKey: String): Long {
        val key = publicKey.trim().split(*charArrayOf())
            .takeIf { it.size >= 2 && it[0].let { t -> t.startsWith("ssh-") || t.startsWith("") || t.startsWith("") } }
            ?: throw HetznerFailure(0, "That does not look like an SSH public key")
        val material = key[1] // the blob, comment stripped: two pastes of one key, two comments, must find one record
        for (k in listAll("/ssh_keys", "ssh_keys", what = "Hetzner would not list your SSH keys")) {
            if (k.str("public_key")?.trim()?.split(*charArrayOf())?.getOrNull(1) == material)
                k[""].num?.let { return it.toLong() }
        }
        val body = buildJsonObject {
            put("name", "ZalvoTix ${material.takeLast(12)}")
            put("public_key", publicKey.trim())
        }
        return need(call("POST", "/ssh_keys", body), "Hetzner would not save the SSH key")
            .json()?.get("ssh_key")?.obj?.get("")?.num?.toLong()
            ?: throw HetznerFailure(0, "Hetzner gave no id for the SSH key")
    }

    private fun serverOf(o: JsonObject): HetznerServer {
        val loc = o["location"]?.obj ?: o["datacenter"]?.obj?.get("location")?.obj
        val st = o["server_type"]?.obj
        return HetznerServer(
            id = o[""].num?.toLong()?.toString() ?: o.str("").orEmpty(),
            name = o.str("name").orEmpty(),
            status = o.str("status") ?: "unknown",
            ip = o["public_net"]?.obj?.get("ipv4")?.obj?.let { it.str("") }?.ifBlank { null },
            typeName = st?.str("name").orEmpty(),
            typeDescription = st?.str("description"),
            cores = st.intOf("cores"),
            memoryGb = st?.get("memory").num,
            diskGb = st?.get("disk").num?.toInt(),
            location = loc?.str("name"),
            city = loc?.str("city"),
            country = loc?.str("country"),
            rescue = (o["rescue_enabled"] as? JsonPrimitive)?.booleanOrNull == true,
            created = o.str("created"),
        )
    }

    private fun JsonObject?.intOf(k: String): Int? = this?.get(k).num?.toInt()

    fun servers(): List<HetznerServer> =
        listAll("/servers", "servers", what = "Hetzner would not list your servers").map { serverOf(it) }

    fun server(id: String): HetznerServer =
        serverOf(
            need(call("GET", "/servers/$id"), "Hetzner would not describe the server")
                .json()?.get("server")?.obj ?: throw HetznerFailure(0, "Hetzner gave an answer this app does not understand"))

    /** Orders the server, started at once, and returns its id. */
    fun create(name: String, type: String, location: String, image: String, sshKeyId: Long): String {
        val body = buildJsonObject {
            put("name", name)
            put("server_type", type)
            put("location", location)
            put("image", image)
            putJsonArray("ssh_keys") { add(sshKeyId) }
            put("start_after_create", true)
        }
        return need(call("POST", "/servers", body), "Hetzner would not take the order")
            .json()?.get("server")?.obj?.get("")?.num?.toLong()?.toString()
            ?: throw HetznerFailure(0, "Hetzner gave no id for the new server")
    }

    private fun actionOf(o: JsonObject?): HetznerAction? {
        if (o == null) return null
        return HetznerAction(
            id = o[""].num?.toLong() ?: return null,
            status = o.str("status") ?: "running",
            error = o["error"]?.obj?.str("message"),
        )
    }

    private fun act(id: String, what: String, name: String, body: JsonElement? = null): HetznerAction? =
        actionOf(
            need(call("POST", "/servers/$id/actions/$name", body ?: buildJsonObject { }), what)
                .json()?.get("action")?.obj)

    /** The action a running operation resolves to, for a caller that polls it its own way. */
    fun action(id: Long): HetznerAction =
        actionOf(
            need(call("GET", "/actions/$id"), "Hetzner would not describe the action")
                .json()?.get("action")?.obj)
            ?: throw HetznerFailure(0, "Hetzner gave an answer this app does not understand")

    /**
     * Polls the action until it is no longer running; fails when it ended in an error
     * or took longer than [waitMs].
     */
    fun wait(a: HetznerAction?, waitMs: Long, pollMs: Long) {
        if (a == null) return
        var a: HetznerAction = a
        var waited = 0L
        while (a.status == "running") {
            if (waited > waitMs)
                throw HetznerFailure(0, "Hetzner has not finished yet: it is taking longer than expected. Check the server in its console.")
            sleep(pollMs)
            waited += pollMs.coerceAtLeast(1L)
            a = action(a.id)
        }
        if (a.status == "error")
            throw HetznerFailure(0, "Hetzner could not finish that: ${a.error ?: "no reason given"}")
    }

    fun powerOn(id: String) { act(id, "Hetzner would not start the server", "poweron") }
    fun powerOff(id: String) { act(id, "Hetzner would not switch the server off", "poweroff") }
    fun reboot(id: String) { act(id, "Hetzner would not restart the server", "reboot") }

    /** Reinstalls the server from the image named. */
    fun rebuild(id: String, image: String): HetznerAction? =
        act(id, "Hetzner would not reinstall the server", "rebuild", buildJsonObject { put("image", image) })

    fun enableRescue(id: String, sshKeyId: Long) {
        act(id, "Hetzner would not start the rescue system", "enable_rescue", buildJsonObject {
            put("type", "linux64"); putJsonArray("ssh_keys") { add(sshKeyId) }
        })
    }

    fun disableRescue(id: String) { act(id, "Hetzner would not turn the rescue system off", "disable_rescue") }

    companion object {
        const val API = "https://api.hetzner.cloud/v1"

        /** Hetzner's own price list. */
        const val PRICES_URL = "https://www.hetzner.com/cloud"

        /** Hetzner's terms and conditions. */
        const val TERMS_URL = "https://www.hetzner.com/legal/terms-and-conditions"
    }
}
