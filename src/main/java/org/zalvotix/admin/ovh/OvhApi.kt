/*
 * Wraps the OVH REST API in two layers: lenient JSON readers that turn a missing or wrongly typed
 * value into null, and OvhApi, whose methods all send through call() and mostly check the reply
 * with need() before mapping its JSON into model objects. call() builds the URL and headers and,
 * for signed calls, a timestamp from serverTime(), which fetches /auth/time once and keeps the
 * clock offset in skewSec for later calls on the same instance. requestCredential() is the only
 * call sent unsigned, because it is what obtains a consumer key; every other method needs keys
 * with a non-blank consumer key. Optional reads are wrapped so a failure only leaves fields null,
 * while the main read of each method throws Ovh.Failure.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Http

/* Lenient readers over kotlinx.json: a missing or wrongly typed value reads as null. */

fun JsonElement?.obj(): JsonObject? = this as? JsonObject

fun JsonElement?.arr(): JsonArray? = this as? JsonArray

/** JSON null reads as null, same as absent. */
fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.let { if (it is JsonNull) null else it.content }

/** Reads a JSON number or a number that arrived wrapped in a string. */
fun JsonElement?.num(): Double? = (this as? JsonPrimitive)?.content?.toDoubleOrNull()

/** Reads a JSON boolean. */
fun JsonElement?.flag(): Boolean? = (this as? JsonPrimitive)?.content?.let {
    // Only the exact lowercase texts match, so a boolean sent as the string "true" also reads
    // true, while "1" or "TRUE" read as null.
    when (it) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * A number reads as its text, so 5 gives "5"; a missing key and JSON null both give null.
 */
fun JsonObject.str(k: String) = this[k]?.text()

/**
 * The double is truncated toward zero: 2.9 gives 2, and the string "12" gives 12.
 */
fun JsonObject.int(k: String) = this[k]?.num()?.toInt()

/** The same readers, called with the key spelt `int_` or on a number field. */
fun JsonObject.int_(k: String) = int(k)
/**
 * Inside OvhApi this is shadowed by the private member extension of the same shape, which reads
 * the same way.
 */
fun JsonObject.num(k: String) = this[k]?.num()

/** The same readers as properties and as plain functions of the element. */
val JsonElement?.obj: JsonObject? get() = obj()
val JsonElement?.arr: JsonArray? get() = arr()
val JsonElement?.text: String? get() = text()
val JsonElement?.num: Double? get() = num()
/**
 * The JvmName is needed because a top-level obj(e) and the extension e.obj() would otherwise
 * compile to the same static JVM method; the same holds for each wrapper below.
 */
@JvmName("objOf") fun obj(e: JsonElement?): JsonObject? = e.obj()
@JvmName("arrOf") fun arr(e: JsonElement?): JsonArray? = e.arr()
@JvmName("textOf") fun text(e: JsonElement?): String? = e.text()
@JvmName("numOf") fun num(e: JsonElement?): Double? = e.num()
@JvmName("flagOf") fun flag(e: JsonElement?): Boolean? = e.flag()
@JvmName("strOf") fun str(o: JsonObject, k: String): String? = o.str(k)

/**
 * Client for the OVH API. Signed calls carry X-Ovh-Application, X-Ovh-Consumer,
 * X-Ovh-Timestamp and X-Ovh-Signature; credential creation sends the application key only.
 */
class OvhApi(
    private val crypto: Crypto,
    private val http: Http,
    val endpoint: String,
    private val keys: OvhKeys?,
    private val clock: () -> Long,
) {
    // Recomputed on every access, so a full-URL endpoint or an LP_BASES "ovh" entry is read afresh
    // for each request.
    private val base: String get() = Ovh.api(endpoint)
    // Offset in seconds of OVH's clock over the local one; null until the first signed call has
    // fetched /auth/time.
    private var skewSec: Long? = null

    // Holds a raw reply; nothing is thrown for a non-2xx code, so callers decide through ok or
    // need().
    class Reply(val code: Int, val body: String) {
        val ok: Boolean get() = code in 200..299
        /**
         * An empty or malformed body gives null instead of an exception.
         */
        fun json(): JsonElement? = try { Json.parseToJsonElement(body) } catch (e: Exception) { null }
        /**
         * Used by need() to put OVH's own error text into the failure message.
         */
        fun message(): String? = obj(json())?.str("message")
    }

    // Percent-encodes a query value byte by byte over its UTF-8 form, keeping only letters, digits
    // and -_.~; for example "a b" becomes "a%20b" and "é" becomes "%C3%A9".
    private fun enc(v: String) = buildString {
        for (b in v.encodeToByteArray()) {
            // Kotlin bytes are signed, so the mask maps a byte such as -61 to 195 before it is
            // used as an index into the hex digits.
            val u = b.toInt() and 0xff
            // Bytes of 128 and above become Latin-1 characters that fail every test below and are
            // therefore escaped.
            val c = u.toChar()
            if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-_.~") append(c)
            else append('%').append("0123456789ABCDEF"[u shr 4]).append("0123456789ABCDEF"[u and 0xf])
        }
    }

    // Example: the server says 1000 while the clock reads 997500 ms, so skewSec becomes 1000 - 997
    // = 3; a later call at 1002000 ms returns 1002 + 3 = 1005 without any request.
    private fun serverTime(): Long {
        // The clock gives milliseconds, so it is divided down to whole seconds before the offset
        // is added.
        skewSec?.let { return clock() / 1000 + it }
        val r = http.get("$base/auth/time")
        if (r.code != 200) throw Ovh.Failure(r.code, "OVH time ${r.code}")
        // A body that is not a whole number is reported with code 0, since the HTTP call itself
        // succeeded.
        val server = r.body.trim().toLongOrNull() ?: throw Ovh.Failure(0, "OVH gave a time this app does not understand")
        skewSec = server - clock() / 1000
        return server
    }

    /** Signed call. auth=false for credential creation, which carries no signature. */
    fun call(method: String, path: String, body: JsonElement? = null, auth: Boolean = true, query: Map<String, String> = emptyMap()): Reply {
        // Keys are required even for the unsigned call, since the application key header comes
        // from them.
        val k = keys ?: throw Ovh.Failure(0, "OVH is not connected")
        // Keys are joined as given; only values pass through enc().
        val qs = if (query.isEmpty()) "" else "?" +
            query.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        // The signature covers this exact string, query included, so the URL signed and the URL
        // requested must be the same value.
        val url = "$base$path$qs"
        // Without a body the empty string is both signed and sent, keeping the two in step.
        val payload = body?.toString() ?: ""
        val headers = buildMap {
            put("X-Ovh-Application", k.ak)
            if (auth) {
                // Checked before any time request, so an unconnected client makes no network call.
                if (k.ck.isBlank()) throw Ovh.Failure(0, "OVH is not connected")
                // The timestamp is taken just before signing; the signature hashes secret,
                // consumer key, method, URL, payload and this timestamp joined by "+".
                val ts = serverTime().toString()
                put("X-Ovh-Consumer", k.ck)
                put("X-Ovh-Timestamp", ts)
                put("X-Ovh-Signature", Ovh.signature(crypto, k.secret, k.ck, method, url, payload, ts))
            }
            // Content-Type is only set when JSON is actually sent.
            if (body != null) put("Content-Type", "application/json")
        }
        // Transport errors propagate from Http; HTTP error codes come back inside the Reply.
        val r = http.request(method, url, headers, payload)
        return Reply(r.code, r.body)
    }

    // Every GET is signed and carries no body.
    private fun get(path: String, query: Map<String, String> = emptyMap()) = call("GET", path, query = query)

    // Returns the account's nichandle; a non-object reply or one without that field is reported as
    // not understood.
    fun me(): String = obj(need(get("/me"), "Asking OVH who you are").json())?.str("nichandle")
        ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")

    // Failure text reads like "Asking OVH who you are: <OVH message>", or ends in "OVH answered
    // 500" when the body has no message.
    private fun need(r: Reply, what: String): Reply {
        if (!r.ok) throw Ovh.Failure(r.code, "$what: ${r.message() ?: "OVH answered ${r.code}"}")
        return r
    }

    // ── credential lifecycle ───────────────────────────────────────────────

    /** Sends the rules as "accessRules: [{method, path}, ...]". */
    fun requestCredential(rules: List<OvhRights.Rule>): ConsumerRequest {
        // Builds {"accessRules":[{"method":"GET","path":"/me"},...]} in the order the rules are
        // given.
        val body = buildJsonObject {
            putJsonArray("accessRules") {
                rules.forEach { rule -> addJsonObject { put("method", rule.method); put("path", rule.path) } }
            }
        }
        // Sent with auth=false because no consumer key exists yet; only X-Ovh-Application goes
        // out.
        val o = obj(need(call("POST", "/auth/credential", body, auth = false), "OVH would not start the connection").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // The consumer key returned here stays unusable until the user approves it at the
        // validation URL.
        return ConsumerRequest(
            o.str("consumerKey") ?: throw Ovh.Failure(0, "OVH gave no key"),
            o.str("validationUrl") ?: throw Ovh.Failure(0, "OVH gave no address to approve it at"),
        )
    }

    /** A 401 or 403 is read as a key still waiting for approval; any other failure is thrown. */
    fun currentCredential(): CredentialInfo {
        // Signed with the stored consumer key, so a key not yet approved is refused by OVH.
        val r = get("/auth/currentCredential")
        // Both refusal codes are mapped to the same pending status instead of an error.
        if (r.code == 401 || r.code == 403) {
            return CredentialInfo("pendingValidation", emptyList(), null, null)
        }
        // Any other non-2xx reply throws here.
        need(r, "OVH would not say if it is connected")
        val o = obj(r.json()) ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        return CredentialInfo(
            status = o.str("status") ?: "unknown",
            rules = arr(o["rules"]).orEmpty().mapNotNull { obj(it)?.let { r -> "${r.str("method")} ${r.str("path")}" } },
            expiration = o.str("expiration"),
            lastUse = o.str("lastUse"),
        )
    }

    /** Deletes the credential, falling back to logout where DELETE is not offered. */
    fun deleteCredential() {
        // Tried first; the logout route is only used when OVH answers 404 or 405.
        val r = call("DELETE", "/auth/currentCredential")
        if (r.code == 404 || r.code == 405) need(call("POST", "/auth/logout"), "OVH would not disconnect")
        else need(r, "OVH would not disconnect")
    }

    // ── servers ────────────────────────────────────────────────────────────

    fun vpsNames(): List<String> =
        arr(need(get("/vps"), "OVH would not list your servers").json()).orEmpty().mapNotNull { text(it) }

    // One required read of the server, then up to four optional reads (ips, datacenter,
    // serviceInfos and the service's billing), each of which leaves its fields null on any
    // failure.
    fun vps(name: String): OvhVps {
        val o = obj(need(get("/vps/$name"), "OVH would not describe $name").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val model = obj(o["model"])
        // runCatching swallows thrown failures from call(), and takeIf drops non-2xx replies, so
        // both end as an empty list.
        val ips = arr(runCatching { get("/vps/$name/ips") }.getOrNull()?.takeIf { it.ok }?.json())
            .orEmpty().mapNotNull { text(it) }
        // An address with exactly three dots is taken first, so an IPv4 address is preferred over
        // an IPv6 one listed before it.
        val ip = ips.firstOrNull { it.count { c -> c == '.' } == 3 } ?: ips.firstOrNull()
        // Extra reads; one that fails only leaves its fields empty.
        val datacenter = obj(runCatching { get("/vps/$name/datacenter") }.getOrNull()
            ?.takeIf { it.ok }?.json())
        val serviceInfos = obj(runCatching { get("/vps/$name/serviceInfos") }.getOrNull()
            ?.takeIf { it.ok }?.json())
        // text() accepts the id whether OVH sends it as a number or a string.
        val serviceId = serviceInfos?.get("serviceId")?.let { text(it) }
        // The service read is skipped entirely when serviceInfos gave no id.
        val service = obj(serviceId?.let { runCatching { get("/services/$it") }.getOrNull() }
            ?.takeIf { it.ok }?.json())
        // Pricing sits under billing.pricing of the service object.
        val pricing = obj(obj(service?.get("billing"))?.get("pricing"))

        // memoryLimit wins; otherwise the model's memory is multiplied by 1024, so a model memory
        // of 8 gives 8192.
        val memory = o.int("memoryLimit") ?: model?.int("memory")?.times(1024)
        // ramGb divides values of 512 or more by 1024 (8192 gives 8, 2048 gives 2) and keeps
        // smaller ones as they are; expires keeps the first ten characters; priceMonths takes a
        // numeric interval, else strips "P" and "M" so "P12M" gives 12.
        return OvhVps(
            serviceName = name,
            displayName = o.str("displayName")?.takeIf { it.isNotBlank() } ?: name,
            state = o.str("state") ?: "unknown",
            ip = ip,
            planName = model?.str("name") ?: o.str("offerType") ?: "VPS",
            vcore = o.int("vcore") ?: model?.int("vcore"),
            ramGb = memory?.let { if (it >= 512) it / 1024 else it },
            diskGb = model?.int("disk"),
            datacentre = datacenter?.let { d ->
                listOfNotNull(d.str("longName") ?: d.str("name"), d.str("country")?.uppercase())
                    .joinToString(", ").ifBlank { null }
            },
            expires = serviceInfos?.str("expiration")?.take(10),
            autoRenew = flag(obj(serviceInfos?.get("renew"))?.get("automatic")),
            netboot = o.str("netbootMode"),
            price = obj(pricing?.get("price"))?.num("value"),
            currency = obj(pricing?.get("price"))?.str("currencyCode"),
            priceMonths = pricing?.let { p ->
                p["interval"]?.let { num(it) }?.toInt()
                    ?: p.str("interval")?.removePrefix("P")?.removeSuffix("M")?.toIntOrNull()
            },
        )
    }

    // Each of these three only checks the reply code and returns nothing.
    fun reboot(name: String) { need(call("POST", "/vps/$name/reboot"), "OVH would not restart $name") }
    fun start(name: String) { need(call("POST", "/vps/$name/start"), "OVH would not start $name") }
    fun stop(name: String) { need(call("POST", "/vps/$name/stop"), "OVH would not stop $name") }

    // The mode string is passed to OVH unchecked.
    fun setNetboot(name: String, mode: String) {
        need(call("PUT", "/vps/$name", buildJsonObject { put("netbootMode", mode) }), "OVH would not change how $name starts")
    }

    /** Available images: ids, then names. */
    fun images(name: String): List<Pair<String, String>> {
        // Makes one more GET per image id to fetch its name; an id whose read fails keeps the id
        // as its name.
        val ids = arr(need(get("/vps/$name/images/available"), "OVH would not list the systems it can install").json())
            .orEmpty().mapNotNull { text(it) }
        return ids.map { id ->
            val n = obj(runCatching { get("/vps/$name/images/available/$id") }.getOrNull()?.takeIf { it.ok }
                ?.json())?.str("name") ?: id
            id to n
        }
    }

    /** Reinstalls with the given public key and no password mail. Returns the task id. */
    fun rebuild(name: String, imageId: String, publicKey: String): Long {
        // The key is trimmed, so a trailing newline from a pasted key is not sent.
        val body = buildJsonObject {
            put("imageId", imageId); put("publicSshKey", publicKey.trim()); put("doNotSendPassword", true)
        }
        // The task id is read from the "id" field, as a number.
        return num(obj(need(call("POST", "/vps/$name/rebuild", body), "OVH would not reinstall $name").json())
            ?.get("id"))?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")
    }

    // Reads the task's "state" field; a reply without one gives "unknown".
    fun taskState(name: String, id: Long): String =
        obj(need(get("/vps/$name/tasks/$id"), "OVH would not report on the task").json())?.str("state") ?: "unknown"

    // ── dedicated servers (bare metal) ─────────────────────────────────────

    fun dedicatedNames(): List<String> =
        arr(need(get("/dedicated/server"), "OVH would not list your dedicated servers").json())
            .orEmpty().mapNotNull { text(it) }

    /**
     * Reads a {unit, value} capacity as whole GB, in decimal units; an unknown
     * or missing unit is taken as GB.
     */
    private fun gb(e: JsonElement?): Long? {
        // Example: {"unit":"TB","value":2} gives 2000; {"unit":"MB","value":512} gives 0.512,
        // which toLong truncates to 0.
        val o = obj(e) ?: return null
        val v = num(o["value"]) ?: return null
        // Unit names are compared lowercased, so "TB" and "tb" are the same.
        return when (o.str("unit")?.lowercase()) {
            "tb" -> v * 1000
            "mb" -> v / 1000
            "kb" -> v / 1_000_000
            else -> v
        }.toLong()
    }

    /** Same, for speeds, in Mbps. */
    private fun mbps(e: JsonElement?): Long? {
        // Example: {"unit":"Gbps","value":10} gives 10000; {"unit":"kbps","value":500} gives 0
        // after truncation.
        val o = obj(e) ?: return null
        val v = num(o["value"]) ?: return null
        return when (o.str("unit")?.lowercase()) {
            "gbps" -> v * 1000
            "kbps" -> v / 1000
            else -> v
        }.toLong()
    }

    // Unlike vps(), only one optional read is made beside the required one.
    fun dedicated(name: String): OvhDedicated {
        val o = obj(need(get("/dedicated/server/$name"), "OVH would not describe $name").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // Expiry and renewal come from serviceInfos; a failed read leaves them empty.
        val service = obj(runCatching { get("/dedicated/server/$name/serviceInfos") }.getOrNull()
            ?.takeIf { it.ok }?.json())
        // The IP and datacentre come straight from the server record, with no choice among
        // addresses.
        return OvhDedicated(
            serviceName = name, ip = o.str("ip"), datacentre = o.str("datacenter"),
            os = o.str("os"), state = o.str("state") ?: "unknown",
            powerState = o.str("powerState"),
            bootId = num(o["bootId"])?.toLong(),
            rescueMail = o.str("rescueMail"), rescueSshKey = o.str("rescueSshKey"),
            monitoring = flag(o["monitoring"]),
            range = o.str("commercialRange"),
            rootDevice = o.str("rootDevice"),
            reverse = o.str("reverse"),
            expires = service?.str("expiration")?.take(10),
            autoRenew = flag(obj(service?.get("renew"))?.get("automatic")),
        )
    }

    /** Processors, memory and the disk groups of the server. */
    fun dedicatedHardware(name: String): OvhDedicatedHardware {
        // A failing hardware read throws, unlike the optional reads of dedicated().
        val o = obj(need(get("/dedicated/server/$name/specifications/hardware"),
            "OVH would not describe the hardware of $name").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // Non-object entries are dropped; a missing group id or disk count reads as 0.
        val groups = arr(o["diskGroups"]).orEmpty().mapNotNull { obj(it) }.map { d ->
            OvhDiskGroup(
                groupId = d.int("diskGroupId") ?: 0,
                count = d.int("numberOfDisks") ?: 0,
                sizeGb = gb(d["diskSize"]),
                kind = d.str("diskType"),
                raidController = d.str("raidController"),
                defaultRaid = d.str("defaultHardwareRaidType"),
                description = d.str("description"),
            )
        }
        // When the processor count is missing, the per-processor figures below are multiplied by
        // 1.
        val processors = o.int("numberOfProcessors")
        // Example: 8 coresPerProcessor and 2 processors give 16 cores.
        return OvhDedicatedHardware(
            cores = o.int("coresPerProcessor")
                ?.let { it * (processors ?: 1) },
            threads = o.int("threadsPerProcessor")
                ?.let { it * (processors ?: 1) },
            processors = processors,
            cpuName = o.str("processorName"),
            ramGb = gb(o["memorySize"]),
            bootMode = o.str("bootMode"),
            description = o.str("description"),
            diskGroups = groups,
        )
    }

    /** Port speeds in Mbps and the IPv4 block; null where OVH names none. */
    fun dedicatedNetwork(name: String): OvhDedicatedNetwork {
        // Every field below is read leniently, so a missing section leaves its fields null.
        val o = obj(need(get("/dedicated/server/$name/specifications/network"),
            "OVH would not describe the network of $name").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        // The IPv4 block sits under routing.ipv4.
        val ipv4 = obj(obj(o["routing"])?.get("ipv4"))
        // The internet speed is read from the "OvhToInternet" key of the bandwidth object.
        val bandwidth = obj(o["bandwidth"])
        val vrack = obj(o["vrack"])
        return OvhDedicatedNetwork(
            linkMbps = mbps(o["connection"]),
            internetMbps = mbps(bandwidth?.get("OvhToInternet")),
            ip = ipv4?.str("ip"),
            network = ipv4?.str("network"),
            gateway = ipv4?.str("gateway"),
            vrackMbps = mbps(vrack?.get("bandwidth")),
        )
    }

    // The boot type is sent as a query parameter, encoded by enc() and covered by the signature.
    fun dedicatedBootIds(name: String, type: String): List<Long> =
        arr(need(get("/dedicated/server/$name/boot", mapOf("bootType" to type)),
            "OVH would not list how $name can start").json())
            .orEmpty().mapNotNull { num(it)?.toLong() }

    // Both parts are null when the reply body is not an object.
    fun dedicatedBoot(name: String, bootId: Long): Pair<String?, String?> {
        val o = obj(need(get("/dedicated/server/$name/boot/$bootId"),
            "OVH would not describe a way to start $name").json())
        return o?.str("kernel") to o?.str("description")
    }

    /** Sets the boot the server uses from its next start. */
    fun setDedicatedBoot(name: String, bootId: Long) {
        // Takes effect from the server's next start, which this call does not trigger.
        need(call("PUT", "/dedicated/server/$name", buildJsonObject { put("bootId", bootId) }),
            "OVH would not change how $name starts")
    }

    /** Saves the public key the rescue system lets in. */
    fun setDedicatedRescueKey(name: String, publicKey: String) {
        // The trimmed key replaces whatever rescueSshKey the server held.
        need(call("PUT", "/dedicated/server/$name",
            buildJsonObject { put("rescueSshKey", publicKey.trim()) }),
            "OVH would not save the rescue key for $name")
    }

    // The task id comes from "taskId" here, not "id" as in VPS rebuild.
    fun rebootDedicated(name: String): Long =
        num(obj(need(call("POST", "/dedicated/server/$name/reboot"), "OVH would not restart $name").json())
            ?.get("taskId"))?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")

    // Without a status no query is sent and all tasks are listed.
    fun dedicatedTaskIds(name: String, status: String? = null): List<Long> =
        arr(need(get("/dedicated/server/$name/task", status?.let { mapOf("status" to it) } ?: emptyMap()),
            "OVH would not list the tasks of $name").json())
            .orEmpty().mapNotNull { num(it)?.toLong() }

    // Dedicated tasks report their progress in "status", not "state".
    fun dedicatedTaskState(name: String, id: Long): String =
        obj(need(get("/dedicated/server/$name/task/$id"), "OVH would not report on the task").json())
            ?.str("status") ?: "unknown"

    /** The templates OVH lists as compatible with this server. */
    fun dedicatedTemplates(name: String): List<String> =
        arr(obj(need(get("/dedicated/server/$name/install/compatibleTemplates"),
            "OVH would not list the systems it can install").json())
            ?.get("ovh")).orEmpty().mapNotNull { text(it) }

    /**
     * Installs with the given public key. With [softwareRaid], asks for a
     * 1024 /boot and a / partition, both ext4 at that RAID level.
     * Returns the task id.
     */
    fun reinstallDedicated(
        name: String,
        template: String,
        publicKey: String,
        hostname: String? = null,
        softwareRaid: Int? = null,
    ): Long {
        // customizations always carries the trimmed SSH key; the hostname is added only when it is
        // neither null nor blank.
        val body = buildJsonObject {
            put("operatingSystem", template)
            putJsonObject("customizations") {
                put("sshKey", publicKey.trim())
                if (!hostname.isNullOrBlank()) put("hostname", hostname)
            }
            // The storage section is only added when a RAID level is given, both partitions
            // sharing that level; without it, OVH's own layout applies.
            if (softwareRaid != null) {
                putJsonArray("storage") {
                    addJsonObject {
                        putJsonObject("partitioning") {
                            putJsonArray("layout") {
                                addJsonObject {
                                    put("mountPoint", "/boot")
                                    put("fileSystem", "ext4")
                                    put("size", 1024)
                                    put("raidLevel", softwareRaid)
                                }
                                addJsonObject {
                                    put("mountPoint", "/")
                                    put("fileSystem", "ext4")
                                    put("size", 0)
                                    put("raidLevel", softwareRaid)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Fails with "no task" when the reply lacks a numeric taskId.
        return num(obj(need(call("POST", "/dedicated/server/$name/reinstall", body),
            "OVH would not reinstall $name").json())
            ?.get("taskId"))?.toLong() ?: throw Ovh.Failure(0, "OVH gave no task to follow")
    }

    // ── bills ──────────────────────────────────────────────────────────────

    fun bills(limit: Int = 3): List<OvhBill> {
        // Ids are sorted as text in descending order before the limit is applied.
        val ids = arr(need(get("/me/bill"), "OVH would not list your bills").json())
            .orEmpty().mapNotNull { text(it) }.sortedDescending().take(limit)
        // One GET per kept bill; a failed read leaves that bill's date and amount null rather than
        // dropping it.
        return ids.map { id ->
            val o = obj(runCatching { get("/me/bill/$id") }.getOrNull()?.takeIf { it.ok }?.json())
            // The date keeps its first ten characters, and the amount is OVH's preformatted text.
            OvhBill(id, o?.str("date")?.take(10), obj(o?.get("priceWithTax"))?.str("text"))
        }
    }

    // ── ordering (VPS) ─────────────────────────────────────────────────────

    fun createCart(subsidiary: String): String = obj(need(
        call("POST", "/order/cart", buildJsonObject { put("ovhSubsidiary", subsidiary) }), "OVH would not start an order",
    ).json())?.str("cartId") ?: throw Ovh.Failure(0, "OVH gave no basket")

    // Run after createCart and before checkout, so the basket belongs to the connected account.
    fun assignCart(cartId: String) {
        need(call("POST", "/order/cart/$cartId/assign"), "OVH would not attach the order to your account")
    }

    /** /order/cart/{id}/vps; returns the itemId. */
    fun addVps(cartId: String, planCode: String, duration: String, pricingMode: String): String =
        obj(need(call("POST", "/order/cart/$cartId/vps", buildJsonObject {
            // The quantity is always 1.
            put("planCode", planCode); put("duration", duration); put("pricingMode", pricingMode); put("quantity", 1)
        }), "OVH would not add that server to the order").json())?.str("itemId")
            ?: throw Ovh.Failure(0, "OVH gave no item")

    fun addOption(cartId: String, itemId: String, planCode: String, duration: String, pricingMode: String) {
        need(call("POST", "/order/cart/$cartId/vps/options", buildJsonObject {
            // A numeric item id is sent as a number, anything else as text.
            val numericId = itemId.toLongOrNull()
            if (numericId != null) put("itemId", numericId) else put("itemId", itemId)
            put("planCode", planCode); put("duration", duration); put("pricingMode", pricingMode); put("quantity", 1)
        }), "OVH would not add an option to the order")
    }

    // Each label and value pair is posted as its own configuration entry on the item.
    fun configure(cartId: String, itemId: String, label: String, value: String) {
        need(call("POST", "/order/cart/$cartId/item/$itemId/configuration",
            buildJsonObject { put("label", label); put("value", value) }), "OVH would not accept $label")
    }

    /** Prices and contracts of the basket, before it is placed. */
    fun previewCheckout(cartId: String): CartPreview {
        // Read-only: the basket is priced but not ordered.
        val o = obj(need(get("/order/cart/$cartId/checkout"), "OVH would not price the order").json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val prices = obj(o["prices"])
        fun price(k: String) = obj(prices?.get(k))
        // Currency comes from withTax, falling back to withoutTax; a contract missing its name or
        // URL gets an empty string there.
        return CartPreview(
            withoutTax = price("withoutTax")?.num("value"),
            withTax = price("withTax")?.num("value"),
            tax = price("tax")?.num("value"),
            currency = price("withTax")?.str("currencyCode") ?: price("withoutTax")?.str("currencyCode"),
            withTaxText = price("withTax")?.str("text"),
            contracts = arr(o["contracts"]).orEmpty().mapNotNull { obj(it)?.let { c -> c.str("name").orEmpty() to c.str("url").orEmpty() } },
        )
    }

    /** Places the order, paid with the preferred payment method. */
    fun checkout(cartId: String): CheckoutResult {
        // Places a real order and asks OVH to charge the preferred payment method.
        val o = obj(need(
            call("POST", "/order/cart/$cartId/checkout", buildJsonObject {
                put("autoPayWithPreferredPaymentMethod", true); put("waiveRetractationPeriod", false)
            }), "OVH would not place the order",
        ).json())
        // orderId goes through text(), so a numeric id becomes its string form; a non-object reply
        // gives nulls without throwing.
        return CheckoutResult(orderId = text(o?.get("orderId")), url = o?.str("url"))
    }

    /** Best effort; a failure is ignored. */
    fun deleteCart(cartId: String) {
        // Neither a thrown failure nor an error reply is reported to the caller.
        runCatching { call("DELETE", "/order/cart/$cartId") }
    }

    // ── in-place upgrades (/order/upgrade/vps) ────────────────────────────

    /** The sizes this machine can move to, with their monthly price. */
    fun upgradeOptions(name: String): List<OvhUpgradeOption> =
        arr(need(get("/order/upgrade/vps/$name"), "OVH would not list the sizes $name can move to").json())
            .orEmpty()
            .mapNotNull { e ->
                val o = obj(e) ?: return@mapNotNull null
                // Entries without a plan code are skipped.
                val plan = o.str("planCode") ?: return@mapNotNull null
                // The one-month price, if one is listed.
                val prices = arr(o["prices"]).orEmpty().mapNotNull { obj(it) }
                // A price with no duration counts as monthly. Example:
                // [{"duration":"P12M"},{"duration":"P1M","price":{"value":5}}] picks the second,
                // giving 5.
                val monthly = obj(prices.firstOrNull { (it.str("duration") ?: "P1M") == "P1M" || it.int("interval") == 1 }
                    ?.get("price"))
                OvhUpgradeOption(plan, o.str("productName"), monthly?.num("value"), monthly?.str("currencyCode"))
            }

    /** Price of moving to one plan, without ordering it. Same shape as a checkout preview. */
    fun previewUpgrade(name: String, planCode: String): CartPreview {
        // quantity=1 travels in the query string and is part of the signed URL.
        val r = need(get("/order/upgrade/vps/$name/$planCode", mapOf("quantity" to "1")), "OVH would not price that change")
        // The order may be wrapped under "order" or be the reply object itself; both shapes are
        // accepted.
        val o = obj(obj(r.json())?.get("order")) ?: obj(r.json())
            ?: throw Ovh.Failure(0, "OVH gave an answer this app does not understand")
        val prices = obj(o["prices"])
        fun price(k: String) = obj(prices?.get(k))
        return CartPreview(
            withoutTax = price("withoutTax")?.num("value"),
            withTax = price("withTax")?.num("value"),
            tax = price("tax")?.num("value"),
            currency = price("withTax")?.str("currencyCode") ?: price("withoutTax")?.str("currencyCode"),
            withTaxText = price("withTax")?.str("text"),
            contracts = arr(o["contracts"]).orEmpty().mapNotNull { obj(it)?.let { c -> c.str("name").orEmpty() to c.str("url").orEmpty() } },
        )
    }

    /** Orders the change of plan, paid with the preferred payment method. */
    fun orderUpgrade(name: String, planCode: String): CheckoutResult {
        // Orders and pays at once; there is no separate cart step for upgrades.
        val r = need(call("POST", "/order/upgrade/vps/$name/$planCode", buildJsonObject {
            put("quantity", 1); put("autoPayWithPreferredPaymentMethod", true)
        }), "OVH would not change the size")
        // Same unwrapping as previewUpgrade; a reply of neither shape gives null fields.
        val o = obj(obj(r.json())?.get("order")) ?: obj(r.json())
        return CheckoutResult(text(o?.get("orderId")), o?.str("url"))
    }

    // Shadows the top-level JsonObject.num within this class with the same lenient reading.
    private fun JsonObject.num(k: String): Double? = num(this[k])
}
