package org.zalvotix.admin.vpn

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Encodes and decodes the Control VPN's messages with the EngineWire JSON;
 * unparsable input yields null.
 */
object ControlWire {
    fun request(r: ApplyRequest): String = EngineWire.json.encodeToString(r)

    /**
     * A null string yields null without parsing, and any decoding failure, such as malformed JSON
     * or a wrong field type, is also turned into null, so callers cannot tell a missing request
     * from a bad one.
     */
    fun parseRequest(s: String?): ApplyRequest? =
        s?.let {
            try {
                EngineWire.json.decodeFromString<ApplyRequest>(it)
            } catch (e: Exception) {
                null
            }
        }

    fun reply(r: ControlReply): String = EngineWire.json.encodeToString(r)

    /**
     * Same rule as parseRequest: null or undecodable text gives null, never an exception.
     */
    fun parseReply(s: String?): ControlReply? =
        s?.let {
            try {
                EngineWire.json.decodeFromString<ControlReply>(it)
            } catch (e: Exception) {
                null
            }
        }

    /** Control's reply from the shared answer, with the given [permission]. */
    fun of(a: EngineAnswer, permission: Boolean = false) = ControlReply(
        ok = a.ok,
        error = a.error,
        nets = a.nets,
        blockedBy = a.blockedBy,
        otherFullTunnel = a.otherFullTunnel,
        resolver = a.resolver,
        permission = permission,
    )

    /** The engine-shaped view of Control's reply. */
    fun answer(r: ControlReply) = EngineAnswer(
        ok = r.ok,
        error = r.error,
        nets = r.nets,
        otherFullTunnel = r.otherFullTunnel,
        resolver = r.resolver,
        blockedBy = r.blockedBy,
    )
}
