package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import org.zalvotix.admin.platform.Http

/**
 * Looks up public DNS over the JSON form of DNS over HTTPS, using the ordinary web transport.
 * The servers are asked in order, and the first usable answer is returned.
 */
class PublicDns(
    private val http: Http,
    private val timeoutMs: Int = 5000,
) {
    /** Two operators, unfiltered, asked in this order. */
    var servers: List<String> = listOf(
        "https://unfiltered.adguard-dns.com/resolve",
        "https://dns.quad9.net:5053/dns-query",
    )

    /** Ask one question. Returns null when no server gave a usable answer, which is different from an empty answer. */
    fun ask(name: String, type: String): Answer? {
        val fqdn = name.trim(*charArrayOf())
        for (server in servers) {
            val body = try {
                val reply = http.request(
                    method = "GET",
                    url = "$server?name=$fqdn&type=$type",
                    headers = mapOf("Accept" to "application/dns-json"),
                    body = "",
                    timeoutMs = timeoutMs,
                )
                if (reply.code !in 200..299) continue
                reply.body
            } catch (_: Exception) {
                continue
            }
            return parse(body) ?: continue
        }
        return null
    }

    companion object {
        /**
         * Parse the JSON form of a reply. Only status 0 or 3 gives an answer; any other status,
         * or a reply that can't be read, gives null. Each record's data is put into
         * presentation form by [clean].
         */
        fun parse(body: String): Answer? = try {
            val root = Json.parseToJsonElement(body).jsonObject
            val status = (root["Status"] as? JsonPrimitive)?.int ?: return null
            if (status != 0 && status != 3) return null
            val answers = root["Answer"] as? JsonArray
            val records = (answers ?: emptyList())
                .mapNotNull { element ->
                    val o = element.jsonObject
                    val type = o["type"]?.jsonPrimitive?.int ?: return@mapNotNull null
                    val rtype = DnsWire.codes.entries.firstOrNull { it.value.toInt() == type }?.key
                        ?: return@mapNotNull null
                    val rdata = o["data"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    DnsRecord(
                        name = (o["name"]?.jsonPrimitive?.content ?: "").lowercase(),
                        type = rtype,
                        ttl = o["TTL"]?.jsonPrimitive?.intOrNull ?: 0,
                        data = clean(rtype, rdata),
                    )
                }
            Answer(true, status, records)
        } catch (_: Exception) {
            null
        }

        /**
         * Turn the provider's data field into the presentation form we store. Each type has its
         * own quirks; data in the generic "\#" form arrives as hex, which is unpacked into a
         * flag byte, a tag of the given length and a quoted value.
         */
        private fun clean(type: String, data: String): String = when {
            type == "" && data.startsWith("\\#") -> {
                val hex = data.split(*charArrayOf()).drop(2).joinToString("")
                val bytes = hex.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
                if (bytes.size < 2) data else {
                    val flags = bytes[0].toInt() and 0xFF
                    val tagEnd = (bytes[1].toInt() and 0xFF) + 2
                    "$flags ${bytes.decodeToString(2, tagEnd)} \"${bytes.decodeToString(tagEnd, bytes.size)}\""
                }
            }
            type == "TXT" -> {
                // A long text answer holds one quoted group per string; the groups are joined.
                Regex("\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(data)
                    .joinToString("") { it.groupValues[1].replace("\\\"", "\"").replace("\\\\", "\\") }
                    .ifEmpty { data }
            }
            type in listOf("", "CNAME", "PTR") -> data.lowercase()
            type == "" -> data.split(*charArrayOf()).let { if (it.size < 2) data else "${it[0]} ${it[1].lowercase()}" }
            else -> data
        }

        /**
         * True for a private, loopback, unspecified, link-local or shared IPv4 address.
         * Anything that is not four numbers is judged by its spelling.
         */
        fun isLocal(ip: String): Boolean {
            val v4 = ip.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (v4.size == 4) {
                return v4[0] == 10 ||
                    v4[0] == 127 ||
                    v4[0] == 0 ||
                    (v4[0] == 172 && v4[1] in 16..31) ||
                    (v4[0] == 192 && v4[1] == 168) ||
                    (v4[0] == 169 && v4[1] == 254) ||
                    (v4[0] == 100 && v4[1] in 64..127)
            }
            return ip == "::1" || ip.startsWith("") || ip.startsWith("") || ip.startsWith("")
        }
    }
}
