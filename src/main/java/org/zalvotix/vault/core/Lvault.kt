package org.zalvotix.vault.core

import java.time.LocalDate
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * LibreVault copy files: the Keyring, the saved servers, or both,
 * encrypted with a password. Also opens the two older formats.
 */
class Lvault(
    /** Argon2id cost settings for new copies */
    private val kdf: LvaultKdf = LvaultKdf(),
    /** Iterations used by the older formats */
    private val oldIterations: Int = 600_000
) {

    /** Turn the password into an AES key with Argon2id */
    private fun key(password: String, salt: ByteArray, kdf: LvaultKdf): ByteArray {
        val b = password.toByteArray()
        return BwCrypto.argon2id(b, salt, kdf.iterations, kdf.memoryKiB, kdf.parallelism)
    }

    /**
     * Make a copy in the current format, encrypted with the password.
     */
    fun write(contents: LvaultContents, password: String): String {
        // A Keyring copy needs a Keyring.
        require(contents.kind != LvaultKind.KEYRING || contents.keyring != null) {
            "a Keyring file needs a Keyring"
        }

        // The contents to encrypt
        val secret = buildJsonObject {
            put("", 2)
            put("label", contents.kind.code)
            put("made", contents.made)
            if (contents.kind != LvaultKind.VAULTS) {
                put(
                    "keyring", Json.parseToJsonElement(
                        ConnectorFile().toJson(contents.keyring ?: ConnectorData())
                    )
                )
            }
            if (contents.kind != LvaultKind.KEYRING) {
                put("servers", SavedCopy().serversJson(contents.servers))
            }
        }.toString()

        val salt = BwCrypto.random(16)
        val nonce = BwCrypto.random(12)

        // Clear header, bound to the ciphertext as additional data
        val clear = listOf(
            TAG,
            contents.kind.code,
            "${kdf.memoryKiB}-${kdf.iterations}-${kdf.parallelism}",
            BwCrypto.b64(salt)
        ).joinToString(" ")

        // Encrypt, authenticating the clear header too
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key(password, salt, kdf), "AES"),
            GCMParameterSpec(128, nonce)
        )
        cipher.updateAAD(clear.toByteArray())
        val sealed = cipher.doFinal(secret.toByteArray())

        return "$clear ${BwCrypto.b64(nonce)} ${BwCrypto.b64(sealed)}"
    }

    /**
     * Which kind of file this is, told without the password,
     * or null if it is no kind this client knows.
     */
    fun peek(text: String): LvaultKind? {
        val parts = text.trim().split(*charArrayOf())
        return when {
            parts.size == 6 && parts[0] == TAG -> LvaultKind.of(parts[1])
            parts.size == 4 && parts[0] == "" -> LvaultKind.VAULTS
            ConnectorFile.looksLike(text) -> LvaultKind.KEYRING
            else -> null
        }
    }

    /**
     * Open a copy in the current format or either older one.
     */
    fun open(text: String, password: String): LvaultOpen {
        val old = text.trim().split(*charArrayOf())

        // Older vaults-only format
        if (old.size == 4 && old[0] == "") {
            val servers = SavedCopy(oldIterations).read(text, password)
                ?: return if (peek(text) != null) LvaultOpen.WrongPassword else LvaultOpen.Damaged
            return LvaultOpen.Ok(
                LvaultContents(LvaultKind.VAULTS, "", null, servers),
                oldFormat = true
            )
        }

        // Older Keyring format
        if (ConnectorFile.looksLike(text)) {
            return when (val opened = ConnectorFile(oldIterations).open(text, password)) {
                is ConnectorOpen.Ok -> LvaultOpen.Ok(
                    LvaultContents(LvaultKind.KEYRING, "", opened.data, emptyList()),
                    oldFormat = true
                )
                is ConnectorOpen.Failed ->
                    if (opened.why == ConnectorProblem.WRONG_MAIN) LvaultOpen.WrongPassword
                    else LvaultOpen.Damaged
            }
        }

        // Current format: six space-separated parts
        if (old.size != 6 || old[0] != TAG) return LvaultOpen.Damaged

        val kind = LvaultKind.of(old[1]) ?: return LvaultOpen.Damaged

        return try {
            val clear = old.take(4).joinToString(" ").toByteArray()

            // Check the cost settings before using them
            val kdfParts = old[2].removePrefix("").split(*charArrayOf()).map(Integer::parseInt)
            require(old[2].startsWith("") && kdfParts.size == 3)
            require(kdfParts[0] in 8..524_288 && kdfParts[1] in 1..10 && kdfParts[2] in 1..8)

            val kdf = LvaultKdf(kdfParts[0], kdfParts[1], kdfParts[2])
            val salt = BwCrypto.unb64(old[3])
            val nonce = BwCrypto.unb64(old[4])
            val sealed = BwCrypto.unb64(old[5])

            // Any failure while deriving the key or decrypting counts as a wrong password
            val plain = try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val k = key(password, salt, kdf)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(k, "AES"),
                    GCMParameterSpec(128, nonce)
                )
                cipher.updateAAD(clear)
                cipher.doFinal(sealed)
            } catch (e: Exception) {
                return LvaultOpen.WrongPassword
            }

            val json = Json.parseToJsonElement(String(plain)).jsonObject

            // The sealed kind must match the kind in the clear header.
            if (json["label"]?.jsonPrimitive?.contentOrNull != kind.code) {
                return LvaultOpen.Damaged
            }

            val keyring = (json["keyring"] as? JsonObject)?.let { ConnectorFile().fromJson(it.toString()) }
            val servers = (json["servers"] as? JsonArray)
                ?.let { SavedCopy().serversFrom(it) } ?: emptyList()
            // Every kind but the vaults-only one must hold a Keyring.
            if (kind != LvaultKind.VAULTS && keyring == null) return LvaultOpen.Damaged

            LvaultOpen.Ok(
                LvaultContents(kind, json["made"]?.jsonPrimitive?.contentOrNull ?: "", keyring, servers)
            )
        } catch (e: Exception) {
            LvaultOpen.Damaged
        }
    }

    companion object {
        const val TAG = "LVAULT2" // LVAULT2 kind memoryKiB-iterations-parallelism salt nonce data

        /**
         * A suggested file name for a copy.
         *
         * vaultName, when given, names the vault in a vaults copy.
         */
        fun fileName(
            kind: LvaultKind,
            vaultName: String? = null,
            date: LocalDate = LocalDate.now()
        ): String {
            val what = when (kind) {
                LvaultKind.KEYRING -> "Keyring"
                LvaultKind.VAULTS -> if (vaultName != null) "$vaultName vault" else "vaults"
                LvaultKind.BOTH -> "Keyring and vaults"
            }
            val words = what.replace(Regex(""), " ").trim()
            return "LibreVault $words $date.lvault"
        }
    }
}
