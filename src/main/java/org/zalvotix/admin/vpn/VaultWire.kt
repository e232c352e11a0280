/*
 * Converts VaultRequest and VaultReply values to and from JSON text, using the shared
 * EngineWire.json instance in both directions.
 */
package org.zalvotix.admin.vpn

object VaultWire {
    fun request(r: VaultRequest): String =
        EngineWire.json.encodeToString(VaultRequest.serializer(), r)

    /**
     * A null string, or text that fails to decode, yields null rather than throwing, and
     * parseReply behaves the same way.
     */
    fun parseRequest(s: String?): VaultRequest? =
        s?.let { runCatching { EngineWire.json.decodeFromString(VaultRequest.serializer(), it) }.getOrNull() }

    fun reply(r: VaultReply): String =
        EngineWire.json.encodeToString(VaultReply.serializer(), r)

    fun parseReply(s: String?): VaultReply? =
        s?.let { runCatching { EngineWire.json.decodeFromString(VaultReply.serializer(), it) }.getOrNull() }
}
