package org.zalvotix.admin.app

import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.model.Server

/**
 * Tells the paired panel that [domain] is managed and lists the records
 * that were added.
 *
 * Best effort: a server that is not paired, a member, a missing or blank
 * session token, a failed request or a non-2xx answer all report false.
 */
internal fun markManagedRemote(server: Server, hub: DnsWantedHub, domain: String, edits: List<Edit>): Boolean =
    runCatching {
        val pairing = server.paired ?: return false
        if (pairing.isMember) return false
        val (base, session) = hub.c.pair.panelSessionAt(server) ?: return false
        val token = session.token.takeIf { it.isNotBlank() } ?: return false
        // Trimming the trailing slash keeps the joined path from getting a double slash.
        val here = base.trimEnd('/')
        val body = buildJsonObject {
            put("domain", domain)
            put("managed", true)
            putJsonArray("added") {
                // Each value becomes its own entry, so a record with three values sends three
                // entries and a record with no values sends none.
                edits.forEach { e ->
                    e.values.forEach { value ->
                        addJsonObject { put("type", e.type); put("name", e.name); put("value", value) }
                    }
                }
            }
        }.toString()
        val headers = mapOf("Authorization" to "Bearer $token", "Accept" to "application/json",
            "Content-Type" to "application/json", "X-ZalvoTix-Request" to "1")
        // The pin is looked up by the panel's origin; with a pin the request is pinned, without
        // one it is a plain request.
        val pin = server.paired?.pins?.get(hub.c.pair.origin(here))
        val response = if (pin != null)
            hub.c.p.http.pinned("POST", "$here/api/domains/dns/managed", headers, body, pin, 10_000)
        else hub.c.p.http.request("POST", "$here/api/domains/dns/managed", headers, body, 10_000)
        // Only a 2xx code counts as success; any exception thrown above also ends as false.
        response.code in 200..299
    }.getOrDefault(false)
