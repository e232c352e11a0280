package org.zalvotix.admin.api

/**
 * get returning null can mean the secret was never saved; callers check save's result to know
 * whether it was kept.
 */
interface EditionSecrets {
    /** The stored secret, or null. */
    fun get(kind: EditionSecretKind, id: String): String?
    /** Save it. Returns true if it was saved, false otherwise. */
    fun save(kind: EditionSecretKind, id: String, value: String): Boolean

    // Inert seam: nothing held, saves refused.
    object None : EditionSecrets {
        override fun get(kind: EditionSecretKind, id: String): String? = null
        override fun save(kind: EditionSecretKind, id: String, value: String) = false
    }
}
