package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class AppApi {

    // ——— public API ———

    /** Fetch the hub's notices (GET /notifications), dropping malformed entries. */
    fun noticeList(address: String, key: String, pin: String? = null): AppResult<List<NoticeItem>> =
        call("GET", address, "/notifications", key, null, pin).map { obj ->
            val arr = (obj["notifications"] ?: obj["items"]) as? JsonArray ?: JsonArray(emptyList())
            // Only the first 100 raw entries are looked at, so malformed ones among them still use
            // up the cap and fewer than 100 may come back. Results are then sorted by the "at"
            // string, newest first if timestamps sort lexically; entries with no "at" become ""
            // and end up last.
            arr.take(100).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // An id must be 1 to 64 letters, digits, '_', '.' or '-'; any other id drops the
                // whole entry.
                val id = o.str("id")?.takeIf { it.matches(Regex("[A-Za-z0-9_.-]{1,64}")) } ?: return@mapNotNull null
                // The return inside ifEmpty skips this entry when the title is empty after
                // cleaning.
                val title = cleanText(o.str("title"), 160).ifEmpty { return@mapNotNull null }
                NoticeItem(
                    id = id,
                    at = o.str("at") ?: "",
                    event = cleanText(o.str("event"), 24),
                    app = cleanText(o.str("appName"), 60),
                    high = o.str("level") == "high",
                    title = title,
                    body = cleanText(o.str("body"), 500),
                    // Hub-internal routes only — never let a hub make us open an off-hub URL.
                    path = o.str("path")?.takeIf { p ->
                        p.startsWith("/") && !p.startsWith("//") && !p.contains("..") && p.length < 200 &&
                            p.all { it.isLetterOrDigit() || it in "/-_.~?=&#%" }
                    },
                    read = (o["read"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    details = (o["details"] as? JsonArray).orEmpty().take(8).mapNotNull { d ->
                        val dObj = d as? JsonObject ?: return@mapNotNull null
                        val label = cleanText((dObj["label"] as? JsonPrimitive)?.contentOrNull, 40)
                        val value = cleanText((dObj["value"] as? JsonPrimitive)?.contentOrNull, 200)
                        // A detail row is kept only when both label and value survive cleaning.
                        if (label.isEmpty() || value.isEmpty()) null else label to value
                    },
                )
            }.sortedByDescending { it.at }
        }

    /** Single-line, length-bounded text from a hub response. */
    private fun cleanText(s: String?, max: Int): String =
        (s.orEmpty().filter { it >= ' ' }).trim().take(max)

    /**
     * Null for a missing key, a JSON null, or a non-primitive value such as an object or array.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull

    /** Mark notices read on the hub. [ids] null = mark ALL read; otherwise just those ids. */
    fun noticesRead(address: String, key: String, ids: List<String>?, pin: String? = null): AppResult<Unit> {
        // Null means all, but an empty list sends "ids": [] and does not mean all.
        val body = if (ids == null) buildJsonObject { put("all", true) }
        else buildJsonObject { put("ids", JsonArray(ids.map { JsonPrimitive(it) })) }
        return call("POST", address, "/notifications/read", key, body, pin).map { }
    }

    /** Where this hub delivers pushes: a self-hosted ntfy topic and/or web-push endpoints. */
    fun pushInfo(address: String, key: String, pin: String? = null): AppResult<PushInfo> =
        call("GET", address, "/push", key, null, pin).map { r ->
            val push = r["push"] as? JsonObject
            // A blank topic is treated as no topic.
            val topic = (push?.get("ntfy") as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
            // Only strings starting with "http" are kept, which covers https too.
            val webEndpoints = (push?.get("addresses") as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.startsWith("http") } }
            PushInfo(topic, webEndpoints)
        }

    /** Register a web-push endpoint (with its keys, when both are given) on the hub. */
    fun pushRegister(address: String, key: String, endpoint: String,
                     p256dh: String?, auth: String?, pin: String? = null): AppResult<Unit> {
        val body = buildJsonObject {
            put("endpoint", endpoint)
            // If only one of the two keys is given, the endpoint is sent with no keys object.
            if (p256dh != null && auth != null) putJsonObject("keys") { put("p256dh", p256dh); put("auth", auth) }
        }
        return call("POST", address, "/push", key, body, pin).map { }
    }

    /** Remove the web-push endpoint from the hub. */
    fun pushDelete(address: String, key: String, pin: String? = null): AppResult<Unit> =
        call("DELETE", address, "/push", key, null, pin).map { }

    private fun <T> AppResult<JsonObject>.map(f: (JsonObject) -> T): AppResult<T> = when (this) {
        is AppResult.Ok -> AppResult.Ok(f(value))
        is AppResult.Err -> this
    }
}
