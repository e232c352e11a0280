/*
 * Builds a Machine from a host's JSON object, leaving a field null when its key is absent, holds
 * the wrong JSON type, or does not parse. Ports and flags come from the nested "ssh", "wireguard"
 * and "vault" objects, so a missing nested object nulls its fields, except vaultHttps, which falls
 * back to false.
 */
package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/** Machine data of an instance: ips, os, size and the ssh, wireguard and
*  vault ports of the host. Missing or blank values stay null. */
class Machine(val ipv4: String?, val ipv6: String?, val os: String?,
              val cores: Int?, val ramMb: Int?,
              val sshPort: Int?, val sshPublic: Boolean?,
              val wireguardPort: Int?,
              val vaultPort: Int? = null, val vaultHttps: Boolean = false
) {
    companion object {
        /**
         * Returns null for an absent key, a JSON object or array, JSON null, blank text, or the
         * literal text "null".
         */
        private fun parseString(obj: JsonObject, key: String): String? {
            val primitive = obj[key] as? JsonPrimitive ?: return null
            return primitive.contentOrNull.takeUnless { it.isNullOrBlank() || it == "null" }
        }
        /**
         * A quoted "22" still yields 22, while "3.5" or "x" yields null.
         */
        private fun parseInt(element: JsonElement?) = (element as? JsonPrimitive)?.intOrNull
        fun parse(o: JsonObject?): Machine? {
            // A null object gives a null Machine, not one with all fields null.
            val o = o ?: return null
            val ssh = o["ssh"] as? JsonObject
            // For example, a vault port of 70000 becomes null, and a vault object without "https"
            // gives vaultHttps false.
            return Machine(
                ipv4 = parseString(o, "ipv4"),
                ipv6 = parseString(o, "ipv6"),
                os = parseString(o, ""),
                cores = parseInt(o["cores"]),
                ramMb = parseInt(o["ramMb"]),
                sshPort = parseInt(ssh?.get("port")),
                sshPublic = (ssh?.get("public") as? JsonPrimitive)?.booleanOrNull,
                wireguardPort = parseInt((o["wireguard"] as? JsonObject)?.get("port")),
                // only valid port numbers are kept
                vaultPort = parseInt((o["vault"] as? JsonObject)?.get("port"))
                    ?.takeIf { it in 1..65535 },
                vaultHttps = (((o["vault"] as? JsonObject)?.get("https") as? JsonPrimitive)
                    ?.booleanOrNull == true))
        }
    }
}
