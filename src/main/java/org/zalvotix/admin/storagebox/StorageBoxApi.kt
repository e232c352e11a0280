/*
 * Wraps a remote storage box API as a StorageCompany, so callers can list boxes and their
 * sub-accounts and can create, reset, re-scope and delete sub-accounts. Every request goes through
 * call, which builds the query string and headers. The reply then goes through need, which turns
 * any non-2xx answer into a StorageBoxFailure with a readable reason. The box and sub methods map
 * JSON objects to StorageBox and SubAccount and drop entries without an id. Each change passes the
 * action from its answer to waitAction, which polls through the injected sleep, so tests can skip
 * the real delay.
 */
package org.zalvotix.admin.storagebox

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import org.zalvotix.admin.ovh.flag
import org.zalvotix.admin.ovh.int_
import org.zalvotix.admin.ovh.arr
import org.zalvotix.admin.ovh.num
import org.zalvotix.admin.ovh.obj
import org.zalvotix.admin.ovh.str
import org.zalvotix.admin.platform.Http

/**
 * The Hetzner storage box API as a storage company: a Storage Box, its sub-accounts
 * and the actions that run behind each change.
 *
 * Requests go out with the admin's bearer token. A change is not done when the request
 * answers; Hetzner hands back an action that runs on, so every change waits its action
 * out, polling once a second up to thirty times.
 */
class StorageBoxApi(
    private val http: Http,
    private val token: String,
    val base: String = API,
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
) : StorageCompany {

    class Reply(val code: Int, val body: String) {
        /**
         * Only 2xx counts as success, so 204 passes and 301 or 404 do not.
         */
        val ok get() = code in 200..299
        /**
         * An empty or non-JSON body, or JSON that is not an object, gives null rather than
         * throwing, which lets callers keep to ?. chains.
         */
        fun json(): JsonObject? =
            try { Json.parseToJsonElement(body).obj() } catch (e: Exception) { null }
        /**
         * Reads error.message and is null when any level is missing, so need falls back to showing
         * the code.
         */
        fun message(): String? = json()?.get("error").obj()?.str("message")
    }

    private fun call(
        method: String, path: String,
        body: JsonElement? = null, query: Map<String, String> = emptyMap(),
    ): Reply {
        // Characters outside letters, digits and -_.~ are dropped rather than percent-encoded, so
        // "page 2" would go out as "page2". Keys are sent unchanged.
        val qs = if (query.isEmpty()) "" else "?" + query.entries.joinToString("&") { (k, v) ->
            "$k=" + v.filter { it.isLetterOrDigit() || it in "-_.~" }
        }
        val headers = buildMap {
            put("Authorization", "Bearer $token")
            put("Accept", "application/json")
            // GET and DELETE carry no body and send an empty string, so they get no Content-Type.
            if (body != null) put("Content-Type", "application/json")
        }
        // trimEnd stops a base ending in '/' from doubling the slash, since every path starts with
        // '/'.
        val r = http.request(
            method, base.trimEnd('/') + path + qs, headers, body?.toString() ?: ""
        )
        return Reply(r.code, r.body)
    }

    // A reply that is ok is returned as it is, which lets calls be wrapped inline. Otherwise the
    // message is what plus a reason, e.g. "The sub-account could not be deleted: it was not
    // found…", and other codes use the API's error message or "answered 500".
    private fun need(r: Reply, what: String): Reply {
        if (r.ok) return r
        val why = when (r.code) {
            401 -> "the storage company does not accept this token"
            403 -> "this token may not do that (it needs Read & Write)"
            404 -> "it was not found (it may have been removed already)"
            429 -> "too many requests, wait a minute and try again"
            else -> r.message() ?: "answered ${r.code}"
        }
        throw StorageBoxFailure(r.code, "$what: $why")
    }

    // A missing id returns null, so mapNotNull drops the entry. Status defaults to "active" and
    // access flags to false. The total size comes from the type and the used size from stats.
    private fun JsonObject.box(): StorageBox? {
        val access = get("access_settings").obj()
        val stats = get("stats").obj()
        val type = get("storage_box_type").obj()
        return StorageBox(
            id = get("id").num()?.toLong() ?: return null,
            name = str("name").orEmpty(),
            username = str("username"),
            host = str("server"),
            status = str("status") ?: "active",
            sshEnabled = access?.get("ssh_enabled").flag() ?: false,
            reachableExternally = access?.get("reachable_externally").flag() ?: false,
            usedBytes = stats?.get("size").num()?.toLong(),
            totalBytes = type?.get("size").num()?.toLong(),
            subaccountsLimit = type?.int_("subaccounts_limit"),
            location = get("location").obj()?.str("name"),
        )
    }

    // Both id and username are required, and boxId falls back to 0. Only primitive label values
    // are kept, as their content strings. Objects and arrays are dropped, and a JSON null becomes
    // the text "null".
    private fun JsonObject.sub(): SubAccount? {
        val access = get("access_settings").obj()
        return SubAccount(
            id = get("id").num()?.toLong() ?: return null,
            boxId = get("storage_box").num()?.toLong() ?: 0,
            name = str("name").orEmpty(),
            username = str("username") ?: return null,
            host = str("server").orEmpty(),
            home = str("home_directory").orEmpty(),
            ssh = access?.get("ssh_enabled").flag() ?: false,
            samba = access?.get("samba_enabled").flag() ?: false,
            webdav = access?.get("webdav_enabled").flag() ?: false,
            external = access?.get("reachable_externally").flag() ?: false,
            readonly = access?.get("readonly").flag() ?: false,
            labels = get("labels").obj()?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.content?.let { k to it } }
                ?.toMap() ?: emptyMap(),
        )
    }

    override fun boxes(): List<StorageBox> {
        val out = mutableListOf<StorageBox>()
        var page = 1
        // The loop reads at most 20 pages of 50, so at most 1000 boxes, and stops earlier when
        // there is no next page.
        while (page <= 20) {
            val j = need(
                call("GET", "/storage_boxes", query = mapOf("page" to "$page", "per_page" to "50")),
                "The storage boxes could not be listed",
            ).json()
            out += j?.get("storage_boxes").arr().orEmpty().mapNotNull { it.obj()?.box() }
            // A missing, null or unreadable next_page ends the listing.
            val next = j?.get("meta").obj()?.get("pagination").obj()?.get("next_page")
                ?.let { if (it is JsonNull) null else (it as? JsonPrimitive)?.content?.toIntOrNull() }
                ?: break
            // The next page is taken as the server gives it, not as page + 1.
            page = next
        }
        return out
    }

    override fun subaccounts(boxId: Long): List<SubAccount> {
        val j = need(
            call("GET", "/storage_boxes/$boxId/subaccounts"),
            "The sub-accounts could not be listed",
        ).json()
        // Sub-accounts come from a single request with no paging.
        return j?.get("subaccounts").arr().orEmpty().mapNotNull { it.obj()?.sub() }
    }

    override fun createSubaccount(
        boxId: Long, home: String, password: String, name: String,
        labels: Map<String, String>, external: Boolean,
    ): SubAccount {
        // A new sub-account is always SSH-only and writable; the caller chooses only whether it is
        // reachable externally.
        val r = need(
            call("POST", "/storage_boxes/$boxId/subaccounts", buildJsonObject {
                put("home_directory", home)
                put("password", password)
                put("name", name)
                put("access_settings", buildJsonObject {
                    put("ssh_enabled", true)
                    put("samba_enabled", false)
                    put("webdav_enabled", false)
                    put("reachable_externally", external)
                    put("readonly", false)
                })
                put("labels", JsonObject(labels.mapValues { JsonPrimitive(it.value) }))
            }),
            "The sub-account could not be made",
        ).json()
        // The id is read before waiting, so an answer without one fails at once and no action is
        // polled.
        val id = r?.get("subaccount").obj()?.get("id").num()?.toLong()
            ?: throw StorageBoxFailure(500, "The sub-account was made but its number was not in the answer")
        waitAction(r?.get("action").obj(), "The sub-account could not be made")
        // The account is read back from the listing after the action ends, and it is matched by
        // the id from the create answer.
        return subaccounts(boxId).firstOrNull { it.id == id }
            ?: throw StorageBoxFailure(500, "The sub-account was made but could not be read back")
    }

    override fun resetPassword(boxId: Long, subId: Long, password: String) {
        val r = need(
            call(
                "POST", "/storage_boxes/$boxId/subaccounts/$subId/actions/reset_subaccount_password",
                buildJsonObject { put("password", password) },
            ),
            "The password could not be changed",
        ).json()
        waitAction(r?.get("action").obj(), "The password could not be changed")
    }

    override fun setAccess(boxId: Long, subId: Long, external: Boolean) {
        val r = need(
            call(
                "POST", "/storage_boxes/$boxId/subaccounts/$subId/actions/update_access_settings",
                buildJsonObject {
                    // These are the same fixed protocol settings used at creation. Readonly is not
                    // sent, so it keeps its current value.
                    put("ssh_enabled", true)
                    put("samba_enabled", false)
                    put("webdav_enabled", false)
                    put("reachable_externally", external)
                },
            ),
            "The sub-account's access could not be changed",
        ).json()
        waitAction(r?.get("action").obj(), "The sub-account's access could not be changed")
    }

    override fun deleteSubaccount(boxId: Long, subId: Long) {
        val r = need(
            call("DELETE", "/storage_boxes/$boxId/subaccounts/$subId"),
            "The sub-account could not be deleted",
        ).json()
        waitAction(r?.get("action").obj(), "The sub-account could not be deleted")
    }

    /** Polls an action once a second, up to thirty times; fails if it errs or is still running. */
    private fun waitAction(first: JsonObject?, what: String) {
        // If there is no action, there is nothing to wait for, and the method returns quietly.
        var action = first ?: return
        var polls = 0
        // The status is checked before the counter, so a finished action never sleeps. If an
        // action stays running, it is polled 30 times and then reaches the 504 branch.
        while (action.str("status") == "running" && polls++ < 30) {
            sleep(1000)
            // A missing id, or an answer without an action, ends the wait without an error.
            val id = action.get("id").num()?.toLong() ?: return
            val j = need(call("GET", "/storage_boxes/actions/$id"), what).json()
            action = j?.get("action").obj() ?: return
        }
        // Any other status, such as success, counts as done.
        when (action.str("status")) {
            "error" -> throw StorageBoxFailure(
                500, what + ": " + (action.get("error").obj()?.str("message") ?: "the company reported an error"),
            )
            "running" -> throw StorageBoxFailure(
                504, "$what: it is still running at the company; look again in a minute",
            )
        }
    }

    companion object {
        const val API = "https://api.hetzner.com/v1"
    }

    // The SSH port is fixed at 23 and is not read from the API.
    override val sshPort get() = 23
}
