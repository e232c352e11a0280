package org.zalvotix.admin.vpn

/**
 * Codec for a hello's optional `"edition":` block.
 */
object EditionWire {

    /** The [EditionInfo] riding an engine welcome, or `null` if the JSON is null or
     *  blank, or cannot be decoded. */
    fun parse(json: String?): EditionInfo? {
        // Blank input returns before reaching the decoder.
        if (json == null || json.isBlank()) return null
        return try {
            EngineWire.json.decodeFromString(WithEdition.serializer(), json).edition
        } catch (e: Exception) {
            // Any decoding failure returns null, the same as a missing block, so callers cannot
            // tell them apart.
            null
        }
    }

    /** The hello JSON carrying the edition block, or `null` when [info] is `null`. */
    fun hello(info: EditionInfo?): String? =
        info?.let { EngineWire.json.encodeToString(WithEdition.serializer(), WithEdition(it)) }
}
