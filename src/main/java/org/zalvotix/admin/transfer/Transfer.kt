package org.zalvotix.admin.transfer

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Library
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Crypto

/**
 * Opening reads the iteration count stored in the file, not this constant, so changing it leaves
 * existing files readable.
 */
const val ITERATIONS = 200_000

/**
 * The transfer file.
 *
 * It holds the library's servers and accounts, passed straight through the app's
 * JSON, plus an optional secrets section sealed with a passphrase: PBKDF2-SHA256
 * derives the key, and AES-GCM encrypts the secrets with it.
 */
@OptIn(ExperimentalEncodingApi::class)
object Transfer {

    private val secretMap: KSerializer<Map<String, String>> =
        MapSerializer(String.serializer(), String.serializer())

    /**
     * Build the file.
     *
     * Null or empty `secrets` means the file goes out with no secrets section.
     * Otherwise a non-empty passphrase is required to seal them.
     */
    fun export(
        crypto: Crypto,
        lib: Library,
        secrets: Map<String, String>?,
        passphrase: String?,
    ): String {
        // A null or empty map writes no secrets section, and the passphrase is then not checked.
        val sealed = if (secrets.isNullOrEmpty()) null else {
            require(!passphrase.isNullOrEmpty()) { "A passphrase is needed to include secrets" }
            // A fresh salt and IV on every export; AES-GCM must never reuse an IV with the same
            // key.
            val salt = crypto.randomBytes(16)
            val iv = crypto.randomBytes(12)
            // 32 bytes gives an AES-256 key.
            val key = crypto.pbkdf2Sha256(passphrase, salt, ITERATIONS, 32)
            val payload = appJson.encodeToString(secretMap, secrets).encodeToByteArray()
            SealedSecrets(
                salt = Base64.encode(salt),
                iv = Base64.encode(iv),
                data = Base64.encode(crypto.aesGcmEncrypt(key, iv, payload)),
            )
        }
        val file = ExportFile(servers = lib.servers, accounts = lib.accounts, secrets = sealed)
        return appJson.encodeToString(ExportFile.serializer(), file)
    }

    /** A file that parsed, before any passphrase has opened its secrets. */
    class Parsed(val file: ExportFile) {
        val hasSecrets get() = file.secrets != null
    }

    /** Parse and validate. Opening the secrets is a separate, passphrase-gated step. */
    fun parse(text: String): Parsed {
        // Any decode failure is reported as "not a file of ours"; the underlying exception is
        // dropped.
        val file = try {
            appJson.decodeFromString(ExportFile.serializer(), text)
        } catch (e: Exception) {
            throw IllegalArgumentException("This is not a ${Brand.name} file")
        }
        if (file.format != "libreadmin") throw IllegalArgumentException("This is not a ${Brand.name} file")
        // Only newer versions are refused; version 1 and lower are accepted.
        if (file.version > 1) throw IllegalArgumentException("This file is from a newer ${Brand.name}")
        return Parsed(file)
    }

    /**
     * Open the secrets with the passphrase chosen at export.
     *
     * A wrong passphrase is indistinguishable from a corrupted file — the
     * GCM tag fails either way — so that's all it reports. Empty map when
     * there were never any secrets in the file.
     */
    fun openSecrets(crypto: Crypto, p: Parsed, passphrase: String): Map<String, String> {
        // No sealed section means nothing to open, so the passphrase is never tried.
        val sealed = p.file.secrets ?: return emptyMap()
        val key = crypto.pbkdf2Sha256(
            passphrase,
            Base64.decode(sealed.salt),
            sealed.iterations,
            32,
        )
        val plain = try {
            crypto.aesGcmDecrypt(key, Base64.decode(sealed.iv), Base64.decode(sealed.data))
        } catch (e: Exception) {
            // Wrong passphrase and a damaged file look the same; don't guess at which.
            throw IllegalArgumentException("Wrong passphrase")
        }
        // Only the decrypt step is turned into "Wrong passphrase"; a JSON error here propagates as
        // is.
        return appJson.decodeFromString(secretMap, plain.decodeToString())
    }

    /**
     * Fold the file into the library by id: a server/account the library
     * already has is updated, one it doesn't is added. Nothing is removed
     * — importing a file that's missing something must never delete it.
     */
    fun merge(lib: Library, f: ExportFile): Library {
        // Library order is kept and new entries are appended in file order. A matching file entry
        // replaces the whole entry. With duplicate ids in the file, the first one updates an
        // existing entry, and all copies of a new id are appended.
        val servers = lib.servers.map { s -> f.servers.firstOrNull { it.id == s.id } ?: s } +
            f.servers.filter { o -> lib.servers.none { it.id == o.id } }
        val accounts = lib.accounts.map { a -> f.accounts.firstOrNull { it.id == a.id } ?: a } +
            f.accounts.filter { o -> lib.accounts.none { it.id == o.id } }
        return lib.copy(servers = servers, accounts = accounts)
    }
}
