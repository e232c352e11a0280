/*
 * Encoders pair with decoders for requests and replies, and the decoders return null for null or
 * malformed text instead of throwing.
 */
package org.zalvotix.admin.vpn

/**
 * The VaultLink frames' JSON (de)serialization, using [EngineWire]'s Json.
 */
object VaultLinkWire {
    fun request(r: VaultLinkRequest): String =
        EngineWire.json.encodeToString(VaultLinkRequest.serializer(), r)

    /**
     * Catching Exception also swallows errors for missing required fields, so a null result can't
     * tell bad JSON from absent input.
     */
    fun parseRequest(s: String?): VaultLinkRequest? = try {
        s?.let { EngineWire.json.decodeFromString(VaultLinkRequest.serializer(), it) }
    } catch (_: Exception) { null }

    fun reply(r: VaultLinkReply): String =
        EngineWire.json.encodeToString(VaultLinkReply.serializer(), r)

    fun parseReply(s: String?): VaultLinkReply? = try {
        s?.let { EngineWire.json.decodeFromString(VaultLinkReply.serializer(), it) }
    } catch (_: Exception) { null }
}
