package org.zalvotix.admin.update

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Манифест «свежести»: {version, sha256, size} + url файла. */
data class UpdateOffer(val version: String, val sha256: String, val size: Long, val url: String) {

    /**
     * Same shape that fromStored reads back; url is included so a stored release address can be
     * restored.
     */
    fun toJson(): String = """{"version":"$version","sha256":"$sha256","size":$size,"url":"$url"}"""

    companion object {
        /** Верхняя граница размера файла (поле size). */
        const val MAX_BYTES = 400L * 1024 * 1024

        /**
         * Lowercase only, so every caller lowercases the hash before matching.
         */
        private val HEX = Regex("^[0-9a-f]{64}$")
        // tag_name формы vX.Y.Z или X.Y.Z — матчится целиком, не берётся подстрокой.
        private val TAG = Regex("^v?(\\d{1,6}\\.\\d{1,6}\\.\\d{1,6})$")

        /** Разбор manifest-JSON `{"version","sha256","size"}`. null — любое отклонение. */
        fun parse(text: String?, spec: UpdateSpec): UpdateOffer? = try {
            val o = Json.parseToJsonElement(text ?: return null).jsonObject
            from(o, spec)
        } catch (_: Exception) { null }

        /** Проверка полей уже распарсенного manifest-объекта. */
        private fun from(o: JsonObject, spec: UpdateSpec): UpdateOffer? = try {
            val version = o["version"]?.jsonPrimitive?.content
            val sha = o["sha256"]?.jsonPrimitive?.content?.lowercase()
            val size = o["size"]?.jsonPrimitive?.content?.toLongOrNull()
            when {
                version == null || sha == null || size == null -> null
                // A version SelfVersion.compare cannot handle yields null and rejects the
                // manifest.
                SelfVersion.compare(version, "0.0.0") == null -> null
                !HEX.matches(sha) -> null
                // Zero, negative and anything over 400 MiB (419,430,400 bytes) are rejected.
                size !in 1..MAX_BYTES -> null
                else -> UpdateOffer(version, sha, size, spec.fileUrl)
            }
        } catch (_: Exception) { null }

        /** Офер из сохранённого manifest-JSON (тот же [toJson], + url).
         *  Сохранённый url берётся, только если он совпал с адресом файла релиза
         *  ([UpdateSpec.releaseFileUrl]); иначе остаётся url зеркала ([UpdateSpec.fileUrl]). */
        fun fromStored(text: String?, spec: UpdateSpec): UpdateOffer? {
            val base = parse(text, spec) ?: return null
            // text is non-null here, because parse already returned null for null text.
            val url = try { Json.parseToJsonElement(text!!).jsonObject["url"]?.jsonPrimitive?.content }
            catch (_: Exception) { null }
            // The stored url is kept only if it equals the release address for this version.
            // Without releases, releaseFileUrl is null, so the mirror url always wins.
            if (url == null || url != spec.releaseFileUrl(base.version)) return base
            return base.copy(url = url)
        }

        /** Офер из ОТВЕТА releases-API. null — релиз не дотягивает до «можно ставить»: черновик,
         *  пре-релиз, тег не X.Y.Z, нет своего файла в assets, или sha256-файла рядом с ним
         *  ([shaFile] вернул null), или хеш/размер не прошли проверку. */
        fun fromRelease(release: String?, shaFile: (shaUrl: String) -> String?, spec: UpdateSpec): UpdateOffer? {
            return try {
                val j = Json.parseToJsonElement(release ?: return null).jsonObject
                if (j["draft"]?.jsonPrimitive?.content == "true") return null
                if (j["prerelease"]?.jsonPrimitive?.content == "true") return null

                // The whole tag must match, and group 1 drops the leading v, so "v1.2.3" becomes
                // "1.2.3".
                val tag = TAG.matchEntire(j["tag_name"]?.jsonPrimitive?.content.orEmpty())
                    ?.groupValues?.get(1) ?: return null
                val wanted = spec.asset(tag)
                val fileUrl = spec.releaseFileUrl(tag) ?: return null
                // Missing or non-array assets give an empty list, so nothing matches and the
                // result is null.
                val assets = j["assets"] as? JsonArray ?: emptyList()
                val size = assets.map { it.jsonObject }
                    .firstOrNull { it["name"]?.jsonPrimitive?.content == wanted }
                    ?.get("size")?.jsonPrimitive?.content?.toLongOrNull()
                    ?: return null

                // The checksum file is in sha256sum style: the first whitespace-separated token is
                // the hash, and a file name after it is ignored.
                val sha256 = shaFile("$fileUrl.sha256")
                    ?.trim()?.split(Regex("\\s+"))?.firstOrNull()?.lowercase()
                    ?: return null
                if (!HEX.matches(sha256)) return null
                if (size !in 1..MAX_BYTES) return null

                UpdateOffer(tag, sha256, size, fileUrl)
            } catch (_: Exception) { null }
        }
    }
}
