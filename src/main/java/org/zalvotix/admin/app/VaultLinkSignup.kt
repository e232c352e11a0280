package org.zalvotix.admin.app

import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Detection of LibreVault account exports. */
object VaultLinkSignup {

    /** True when [json] is a user account export for [email]: matching address plus a
     *  non-blank master-password hash, a non-blank user symmetric key and an asymmetric key object. */
    fun forEmail(json: String, email: String): Boolean {
        // A blank address never matches, so no export is accepted for it.
        if (email.isBlank()) return false
        return try {
            // Malformed JSON throws and is caught below. Valid JSON that is not an object returns
            // false.
            val o = Json.parseToJsonElement(json) as? JsonObject ?: return false
            // Only the export's address is trimmed. [email] is just lowercased, so surrounding
            // spaces in it never match.
            if (str(o, "email")?.trim()?.lowercase() != email.lowercase()) return false
            str(o, "masterPasswordHash")?.isNotBlank() == true &&
                str(o, "userSymmetricKey")?.isNotBlank() == true &&
                o["userAsymmetricKeys"] is JsonObject
        } catch (e: Exception) { false }
    }

    /**
     * Only JSON strings count. Numbers, booleans and null give null.
     */
    private fun str(o: JsonObject, key: String): String? =
        (o[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** True when [json] is an export of the reserved vault account, identified by its address. */
    fun forVaultAccount(json: String): Boolean {
        return try {
            val o = Json.parseToJsonElement(json) as? JsonObject ?: return false
            // This match is exact and case-sensitive, unlike [forEmail].
            str(o, "email") == "vault@librevault.invalid" &&
                str(o, "masterPasswordHash")?.isNotBlank() == true &&
                str(o, "userSymmetricKey")?.isNotBlank() == true &&
                o["userAsymmetricKeys"] is JsonObject
        } catch (e: Exception) { false }
    }
}
