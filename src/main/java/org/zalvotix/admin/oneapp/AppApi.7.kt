package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.People

/**
 * Each request goes through call with the same address, key and optional pin, and returns an
 * AppResult. Ids that will be put into a path are checked before any request is made.
 */
class AppApi {
  //
  // People, devices, invites, password.

  /** People on your network, each with what they can do here. */
  fun people(address: String, key: String, pin: String? = null): AppResult<List<AppPerson>> =
    map(call("GET", address, "/people", key, null, pin)) { o ->
      (o["people"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
        val id = p.str("id")?.takeIf { s -> s.all { it.isLetterOrDigit() || it == '_' || it == '-' } } ?: return@mapNotNull null
        // Entries that are not objects, or whose id has characters other than letters, digits, '_'
        // or '-', are dropped instead of failing the whole list. The two root-login flags are
        // false unless the server sent true.
        AppPerson(
          id, p.str("username") ?: "", p.str("name"),
          rootLoginLocked = p.optBool("rootLoginLocked") == true,
          rootLogin = p.optBool("rootLogin") == true,
          // An owner is always "owner"; any other role must be 3 to 16 lowercase letters.
          role = if (p.optBool("owner") == true) "owner"
            else p.str("role")?.takeIf { r -> r.matches(Regex("[a-z]{3,16}")) },
          // An unknown or missing vault state reads as none.
          vault = p.str("vault")?.takeIf { it in org.zalvotix.admin.oneapp.MemberVault.STATES } ?: "none",
          vaultAsked = p.str("vaultAsked") != null,
        )
      } }
    }

  /** The key's value as text, or null when it is missing or not a primitive. */
  private fun JsonObject.str(key: String): String? =
    (this[key] as? JsonPrimitive)?.contentOrNull

  /** The key's value as a boolean, or null when it is missing or not one. */
  private fun JsonObject.optBool(key: String): Boolean? =
    (this[key] as? JsonPrimitive)?.booleanOrNull

  /** People who were removed from your network, with what they left behind. */
  fun peopleLeft(address: String, key: String, pin: String? = null): AppResult<List<LeftBehind>> =
    map(call("GET", address, "/people", key, null, pin)) { o ->
      (o["removed"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
        val id = p.str("id")?.takeIf { s -> s.isNotEmpty() && s.all { it.isLetterOrDigit() || it == '_' || it == '-' } }
          ?: return@mapNotNull null
        // The name falls back to the username and then to the id, so it is never null. The vault,
        // keyring and wiping flags read as false when they are missing.
        LeftBehind(
          id = id,
          username = p.str("username") ?: id,
          name = p.str("name") ?: p.str("username") ?: id,
          removedAt = p.str("removedAt"),
          vault = p["vault"].asBool(),
          keyring = p["keyring"].asBool(),
          wiping = p["wiping"].asBool(),
        )
      } }
    }

  /** True only for a primitive that reads as true; false when missing or anything else. */
  private fun JsonElement?.asBool(): Boolean =
    (this as? JsonPrimitive)?.booleanOrNull == true

  /** Wipe the data a removed person left behind. The username is sent as `confirm`. */
  fun wipeLeft(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
    // The id goes into the path, so only letters, digits, '_' and '-' are allowed. This keeps a
    // '/' or '?' out of the URL.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("confirm", username) }
    return map(call("POST", address, "/people/removed/$id/wipe", key, body, pin)) { }
  }

  /** Turn a person's root login on or off. */
  fun setRootLogin(address: String, key: String, id: String, enabled: Boolean, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("enabled", enabled) }
    return map(call("POST", address, "/people/$id/root-login", key, body, pin)) { }
  }

  /** Reset a member's vault. The username is sent as `confirm`. */
  fun vaultReset(address: String, key: String, id: String, username: String, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That person isn't valid.")
    val body = buildJsonObject { put("confirm", username) }
    return map(call("POST", address, "/people/$id/vault/reset", key, body, pin)) { }
  }

  /** Remove a device from the network. */
  fun revokeDevice(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
    // The same id rule applies here as in wipeLeft.
    if (!id.all { it.isLetterOrDigit() || it == '_' || it == '-' }) return AppResult.Err("error", "That device name is not valid.")
    return map(call("DELETE", address, "/devices/$id", key, null, pin)) { }
  }

  /** Ask your network for a new invite; `admin` asks for an admin invite. */
  fun inviteMake(address: String, key: String, username: String, deviceName: String, hours: Int?,
                 pin: String? = null, admin: Boolean = false): AppResult<People.Invite> {
    val body = buildJsonObject {
      // A blank device name, a null hours value and a false admin flag are left out of the body
      // rather than sent.
      put("username", username); if (deviceName.isNotBlank()) put("deviceName", deviceName)
      if (hours != null) put("hours", hours); if (admin) put("admin", true)
    }
    // This uses the raw result rather than map, because People.invite parses the answer from its
    // JSON text. An answer it cannot read becomes an Err.
    val result = call("POST", address, "/invites", key, body, pin)
    return when (result) {
      is AppResult.Err -> result
      is AppResult.Ok -> People.invite(result.value.toString())?.let { AppResult.Ok(it) }
        ?: AppResult.Err("error", "The server's answer wasn't understood.")
    }
  }

  /** Open invites on your network. */
  fun inviteList(address: String, key: String, pin: String? = null): AppResult<List<AppInvite>> =
    map(call("GET", address, "/invites", key, null, pin)) { parseInvites(it) }

  /** Reads the open invites from the server's answer. */
  internal fun parseInvites(o: JsonObject): List<AppInvite> = (o["invites"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { p ->
    val id = p.str("id")?.takeIf { s -> s.all { it.isLetterOrDigit() } } ?: return@let null
    // Invite ids allow only letters and digits, which is stricter than person ids. Returning null
    // from let makes mapNotNull skip the entry.
    AppInvite(id, p.str("username") ?: "", p.str("deviceName") ?: "", p.str("expiresAt"))
  } }

  /** Take back an invite. */
  fun inviteRevoke(address: String, key: String, id: String, pin: String? = null): AppResult<Unit> {
    // This uses the same id rule as parseInvites.
    if (!id.all { it.isLetterOrDigit() }) return AppResult.Err("error", "That invite isn't valid.")
    return map(call("DELETE", address, "/invites/$id", key, null, pin)) { }
  }

  /** Change your password from the current one to a new one. */
  fun changePassword(address: String, key: String, current: String, new: String,
                     pin: String? = null): AppResult<Unit> {
    val body = buildJsonObject {
      put("current", current); put("password", new)
    }
    return map(call("POST", address, "/password", key, body, pin)) { }
  }
}
