package org.zalvotix.admin.platform

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import org.zalvotix.admin.brand.Brand

/**
 * Secrets kept in EncryptedSharedPreferences, sealed by a master key in the Android Keystore.
 */
class AndroidSecretStore(
    private val context: Context,
    private val file: String = FILE,
    private val open: (Context, String) -> android.content.SharedPreferences = ::openEncrypted,
) : SecretStore {
    /** Why [prefs] is null, if it is; shown in the error a save raises. */
    var problem: String? = null
        private set

    // Opened on first use; a failure leaves it null and records why.
    private val prefs by lazy {
        try {
            open(context, file)
        } catch (e: Exception) {
            // The message is the class name plus ": message", or the class name alone when the
            // message is null.
            problem = e.javaClass.simpleName + (e.message?.let { ": $it" }.orEmpty())
            null
        }
    }

    /**
     * Reading this forces the lazy open, so it also fills problem on failure.
     */
    override val description: String get() = if (prefs == null) "The phone's keystore is not working" else "Android Keystore (encrypted)"

    /**
     * Null means either no such key or an unusable keystore; description tells the two apart.
     */
    override fun get(key: String): String? = prefs?.getString(key, null)

    override fun put(key: String, value: String) {
        val store = checkNotNull(prefs) {
            "The phone's keystore is not working, so nothing can be saved here ($problem)"
        }
        // commit writes synchronously and returns false on failure, which turns a failed write
        // into an exception.
        check(store.edit().putString(key, value).commit()) { "Couldn't save" }
    }

    override fun delete(key: String) {
        // This does nothing when the keystore cannot be opened, and the commit result is not
        // checked.
        prefs?.edit()?.remove(key)?.commit()
    }

    companion object {
        /**
         * This is a getter, so Brand.scope runs on each read rather than once at class load.
         */
        val FILE get() = Brand.scope("lp1_secrets")

        fun openEncrypted(context: Context, file: String): android.content.SharedPreferences {
            val key = MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                context,
                file,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }
    }
}
