package org.zalvotix.admin.oneapp

import kotlin.text.Charsets

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.vpn.LinkPerson
import org.zalvotix.admin.vpn.PeopleReply

/**
 * Calls to one install. Stateless; every call is given the address and the
 * key to use.
 */
class AppApi(private val http: Http) {

    /** Asks the vault for a reset. */
    fun vaultAskReset(address: String, key: String, pin: String?): AppResult<Unit> =
        call("POST", address, "/vault/reset-request", key, JsonObject(mapOf()), pin).map { }

    /** The vault's people: "me", "found" and at most 100 of "people". */
    fun vaultPeople(address: String, key: String, find: String, emails: List<String>, pin: String? = null): AppResult<PeopleReply> =
        call(
            "POST", address, "/vault/people", key,
            buildJsonObject {
                // An empty search term is left out of the body instead of being sent as "".
                if (find.isNotEmpty()) put("find", find)
                // The email list is always sent, even when it is empty.
                put("emails", JsonArray(emails.map { JsonPrimitive(it) }))
            },
            pin = pin,
        ).map { o ->
            PeopleReply(
                me = parsePerson(o["me"]),
                found = parsePerson(o["found"]),
                people = (o["people"] as? JsonArray).orEmpty().take(100).mapNotNull { parsePerson(it) },
            )
        }

    /** Folded and checked again, not trusted: this came over a wire. */
    private fun parsePerson(element: JsonElement?): LinkPerson? {
        val o = element as? JsonObject ?: return null
        val email = o.text("email").trim().lowercase()
        // Control characters are removed before trimming, and the name is cut to 64 characters
        // after trimming.
        val name = o.text("name").filter { !it.isISOControl() }.trim().take(64)
        // A person is kept only when the email is 3 to 128 characters and contains '@', and the
        // cleaned name is not empty. For example, a name of "  \tAnn " becomes "Ann".
        return if (email.length !in 3..128 || '@' !in email || name.isEmpty()) null
        else LinkPerson(email, name)
    }

    /**
     * A missing key, a JSON null, a number or a boolean all read as "", so only real strings get
     * through.
     */
    private fun JsonObject.text(key: String): String {
        val p = this[key] as? JsonPrimitive
        return if (p != null && p.isString) p.content else ""
    }

    /** Sends the signup to the vault. */
    fun vaultRegister(address: String, key: String, signup: JsonObject, pin: String? = null): AppResult<Unit> =
        call("POST", address, "/vault/register", key, signup, pin, 30_000).map { }

    // --- capabilities, the keyring, SSH keys ---------------------------------

    /** What this install can do. */
    fun capabilities(address: String, key: String, pin: String? = null): AppResult<Capabilities> =
        when (val r = call("GET", address, "/capabilities", key, null, pin = pin)) {
            is AppResult.Err -> r
            is AppResult.Ok -> Capabilities.parse(r.value)
                ?.let { AppResult.Ok(it) }
                ?: AppResult.Err("error", "The server's answer wasn't understood.")
        }

    /**
     * The keyring as the vault holds it, with a hash a later PUT can name as
     * the copy it replaces.
     */
    fun keyringGet(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring", key, null, pin = pin, allowEmpty = true).map { keyringOf(it) }

    /** The broker's previous copy of the keyring. */
    fun keyringPrev(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("GET", address, "/keyring?prev=1", key, null, pin = pin, allowEmpty = true).map { keyringOf(it) }

    /**
     * Replaces the keyring with [text]. [replaces] is the hash of the copy
     * being replaced.
     */
    fun keyringPut(
        address: String, key: String, text: String, replaces: String, pin: String? = null,
    ): AppResult<KeyringAnswer> = call(
        "PUT", address, "/keyring", key,
        buildJsonObject {
            // [replaces] names the hash of the copy this one replaces, as returned by an earlier
            // keyring read.
            put("text", text)
            put("replaces", replaces)
        },
        pin = pin, timeoutMs = 30_000, allowEmpty = true,
    ).map { keyringOf(it, kept = true) }

    /** Deletes the keyring. */
    fun keyringDelete(address: String, key: String, pin: String? = null): AppResult<KeyringAnswer> =
        call("DELETE", address, "/keyring", key, null, pin = pin, allowEmpty = true)
            .map { KeyringAnswer() }

    // --- machines ------------------------------------------------------------

    /**
     * An admin call passed through to the install's /machines route.
     * [method] and [path] must be allowed ones; [body] goes as JSON. With
     * [pin] the call only goes to the certificate remembered at pairing.
     */
    fun machines(
        address: String, key: String,
        method: String, path: String, body: String,
        pin: String? = null,
    ): AppResult<MachinesAnswer> {
        // Nothing is sent for a method or path outside the allowed set. Both this failure and an
        // oversized body give the same answer.
        if (method !in MACHINES_METHODS || !MACHINES_PATH.matches(path))
            return AppResult.Err("bad_request", "The request wasn't understood.")
        // The limit is 40 MiB (41,943,040 bytes) measured in UTF-8 bytes, so a body of multibyte
        // characters hits it with fewer characters.
        if (body.toByteArray(Charsets.UTF_8).size > 40 * 1024 * 1024)
            return AppResult.Err("bad_request", "The request wasn't understood.")
        val headers = HashMap<String, String>()
        headers["Accept"] = "application/json"
        headers["Authorization"] = "Bearer $key"
        // Only calls that change something carry the request marker and a JSON content type.
        if (method != "GET") {
            headers["X-ZalvoTix-Request"] = "1"
            headers["Content-Type"] = "application/json"
        }
        val target = url(address, "/machines$path")
        val r = try {
            // A GET always goes with an empty body, whatever the caller passed.
            if (pin != null) http.pinned(method, target, headers, if (method == "GET") "" else body, pin, 60_000)
            else http.request(method, target, headers, if (method == "GET") "" else body, 60_000)
        } catch (e: UnsupportedOperationException) {
            return AppResult.Err(
                "no_pin",
                "This computer can't check that server's certificate, so ${Brand.name} won't talk to it.",
            )
        } catch (e: SecurityException) {
            return AppResult.Err(
                "pin_mismatch",
                "That server's certificate is not the one this computer remembered when it paired. Nothing was sent. If you changed the server's certificate, remove it here and pair again.",
            )
        } catch (e: Exception) {
            // This must stay after the two narrower catches, because both exception types are
            // subclasses of Exception and would otherwise land here.
            return AppResult.Err("offline", "Couldn't reach it.", 0, true)
        }
        // A gateway status from 502 to 504, or a code of 0, is reported the same way as a
        // connection that failed outright.
        if (r.code in 502..504 || r.code == 0)
            return AppResult.Err("offline", "Couldn't reach it.", r.code, true)
        // This limit counts the answer's characters, not its bytes.
        if (r.body.length > 40 * 1024 * 1024)
            return AppResult.Err("error", "The server's answer was too big.", r.code)
        return AppResult.Ok(MachinesAnswer(r.code, r.body))
    }

    /**
     * A non-null [kept] overrides whatever the reply says, so a PUT always reports the text as
     * kept.
     */
    private fun keyringOf(o: JsonObject, kept: Boolean? = null): KeyringAnswer =
        KeyringAnswer(
            text = o.str("text"),
            hash = o.str("hash"),
            kept = kept ?: (o["kept"] as? JsonPrimitive)?.booleanOrNull == true,
            at = o.str("at"),
            conflict = (o["conflict"] as? JsonPrimitive)?.booleanOrNull == true,
        )

    /**
     * A JSON null and the literal string "null" both come back as null.
     */
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it != "null" }

    /**
     * Installs [publicKey] for SSH on the install, together with what the
     * server reports about disk unlock.
     */
    fun sshKey(address: String, key: String, publicKey: String, pin: String? = null): AppResult<SshGrant> =
        call(
            "POST", address, "/ssh-key", key,
            buildJsonObject { put("publicKey", publicKey) },
            pin = pin, timeoutMs = 30_000,
        ).map { o ->
            val grant = SshGrant.parse(o["ssh"] as? JsonObject)
                // No usable "ssh" object: the key is still reported as installed.
                ?: SshGrant(null, emptyList(), true)
            // Without an "unlock" object the grant is returned unchanged.
            val unlock = o["unlock"] as? JsonObject
            if (unlock == null) grant
            else {
                // A pending unlock forces keyInUnlock to null, so it is worked out before building
                // the grant.
                val pending = unlockPendingIn(unlock)
                SshGrant(
                    grant.user, grant.ports, grant.keyInstalled, grant.hostKeys,
                    (unlock["available"] as? JsonPrimitive)?.booleanOrNull ?: grant.diskUnlock,
                    // Null while an unlock is pending or no status was given.
                    if (pending) null else
                        if ((unlock["available"] as? JsonPrimitive)?.booleanOrNull == true)
                            (unlock["status"] as? JsonPrimitive)?.contentOrNull
                                ?.let { it == "added" || it == "present" || it == "ok" }
                        else grant.keyInUnlock,
                    grant.logins, grant.rootAvailable, pending,
                )
            }
        }

    /** Removes [publicKey] from the install. */
    fun sshKeyRemove(address: String, key: String, publicKey: String, pin: String? = null): AppResult<Unit> =
        call(
            "DELETE", address, "/ssh-key", key,
            buildJsonObject { put("publicKey", publicKey) },
            pin = pin, timeoutMs = 30_000,
        ).map { }
}
