package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The wire exchange between the VPN service and the network engine.
 *
 * Requests to the engine are built and its reply lines are read here, so that
 * the format lives in one place.
 */
internal object EngineWire {

    val json = Json {
        // Keys in a reply that `Rep` doesn't model are skipped. Without this, any extra field
        // would fail the decode and the answer would read as a failure.
        ignoreUnknownKeys = true
        // Absent values are left out of the JSON instead of being written as null.
        explicitNulls = false
        // Only real values are encoded: `id` and `op` are always written,
        // everything else is left out while it keeps its default.
        encodeDefaults = false
        // One request is one line of the socket dialogue; a line feed inside
        // the JSON would tear the line in two.
        prettyPrint = false
    }

    /** One request, terminated with a line feed. */
    fun request(
        id: Int,
        op: String,
        nets: List<NetSpec>? = null,
        upstream: List<String>? = null,
        role: String? = null,
        info: Map<String, NetInfo>? = null,
    ): String =
        json.encodeToString(Req(
            id = id,
            op = op,
            networks = nets,
            upstream = upstream,
            role = role,
            // An empty map is left out rather than sent as a blank object.
            info = info?.takeIf { it.isNotEmpty() },
        )) + "\n"

    /** Parses the answer line. Anything not understood is a degenerate answer rather than a crash. */
    fun answer(line: String): EngineAnswer = try {
        // A reply that lacks `networks` reads as an empty list. Without a `system` object the
        // resolver counts as true, the same default `Sys` gives a missing `resolver` key.
        val rep = json.decodeFromString<Rep>(line)
        EngineAnswer(rep.ok, rep.error, rep.networks ?: emptyList(), rep.system?.otherFullTunnel, rep.system?.resolver ?: true)
    } catch (_: Exception) {
        // This covers malformed JSON as well as a wrong shape.
        EngineAnswer(false, "The network engine's answer wasn't understood.")
    }

    /** The engine's version from a reply line, or null if the line can't be read. */
    fun version(line: String): String? =
        try { json.decodeFromString<Rep>(line).version } catch (_: Exception) { null }

    // --- wire format -------------------------------------------------------

    @Serializable
    private class Req(
        val id: Int,
        val op: String,
        val networks: List<NetSpec>? = null,
        val upstream: List<String>? = null,
        val role: String? = null,
        val info: Map<String, NetInfo>? = null,
    )

    /**
     * Every field has a default, so a reply without `ok` decodes as a failure rather than
     * throwing.
     */
    @Serializable
    private class Rep(
        @Suppress("unused") val id: Int = 0,
        val ok: Boolean = false,
        val error: String? = null,
        val version: String? = null,
        @Suppress("unused") val mode: String? = null,
        val networks: List<NetStat>? = null,
        val system: Sys? = null,
    )

    @Serializable
    private class Sys(
        val resolver: Boolean = true,
        val otherFullTunnel: String? = null,
    )

}
