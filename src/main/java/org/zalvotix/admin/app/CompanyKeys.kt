package org.zalvotix.admin.app

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretsStatus

/**
 * The saved logins for the companies we deploy to, kept in LibreVault. Each
 * company's secret is filed under its id. Where LibreVault is not installed
 * yet, the login waits on this device (held in the device keyring) until
 * moveHeld brings it over.
 */
class CompanyKeys(private val c: Controller) {

    /** The key under which logins waiting on this device are kept. */
    private companion object { const val HELD = "company-logins-held" }

    private var cache: Map<String, String>? = null
    private val ser: KSerializer<Map<String, String>> = MapSerializer(
        String.serializer(),
        String.serializer(),
    )

    /**
     * Read once. A missing or unreadable entry is cached as an empty map, so the keyring is not
     * read again.
     */
    private fun heldAll(): Map<String, String> = cache ?: run {
        cache = runCatching { c.p.secrets.get(HELD)?.let { appJson.decodeFromString(ser, it) } }
            .getOrNull() ?: emptyMap()
        cache!!
    }
    private fun writeHeld(m: Map<String, String>): Boolean = runCatching {
        // An empty map removes the entry rather than storing an empty one.
        if (m.isEmpty()) c.p.secrets.delete(HELD) else c.p.secrets.put(HELD, appJson.encodeToString(ser, m))
        // The cache changes only after the keyring write succeeds. A failed write returns false
        // and leaves the cache as it was.
        cache = m
        true
    }.getOrDefault(false)
    fun anyHeld(): Boolean = heldAll().isNotEmpty()

    /** Can the Companies screen do anything? Yes while LibreVault is available
     *  or not installed yet; while it is locked, only if a company login is
     *  held on this device. */
    val ready: Boolean
        get() {
            // Read so this getter depends on secretsRev, which moveHeld bumps.
            c.secretsRev
            return when (c.secrets.status) {
                SecretsStatus.AVAILABLE -> true
                SecretsStatus.NOT_INSTALLED -> true
                SecretsStatus.LOCKED -> anyHeld()
            }
        }

    /** True while LibreVault is not installed, so logins are held on this device. */
    val holding: Boolean
        get() {
            c.secretsRev
            return c.secrets.status == SecretsStatus.NOT_INSTALLED
        }

    /**
     * LibreVault is asked first. The held copy is used when the vault is not available or has no
     * login for this id.
     */
    fun get(id: String): String? =
        (if (c.secrets.status == SecretsStatus.AVAILABLE) c.secrets.get(
            SecretKind.COMPANY_KEY,
            id,
        ) else null) ?: heldAll()[id]

    fun save(id: String, value: String): Boolean = when (c.secrets.status) {
        SecretsStatus.AVAILABLE ->
            c.secrets.save(SecretKind.COMPANY_KEY, id, value)
                .also { if (it) dropHeld(id) }
        SecretsStatus.NOT_INSTALLED ->
            writeHeld(heldAll() + (id to value))
        // While locked, only a login already held here can be replaced. New ones are refused.
        SecretsStatus.LOCKED ->
            heldAll().containsKey(id) && writeHeld(heldAll() + (id to value))
    }

    /**
     * Save a login every device of the same person can use. Without LibreVault
     * we cannot reach the vault's other devices, so it is saved as by [save].
     * Returns whether anything was saved.
     */
    fun saveShared(id: String, value: String): Boolean =
        when (c.secrets.status) {
            SecretsStatus.AVAILABLE ->
                c.secrets.saveForAllDevices(id, value).also { if (it) dropHeld(id) }
            else -> save(id, value)
        }

    fun remove(id: String) {
        c.secrets.remove(SecretKind.COMPANY_KEY, id)
        dropHeld(id)
    }

    private fun dropHeld(id: String) {
        val h = heldAll()
        if (h.containsKey(id)) writeHeld(h - id)
    }

    /** Moves the logins held on this device into LibreVault once it is
     *  available; any that fail to save stay held. Returns how many moved. */
    fun moveHeld(): Int {
        if (c.secrets.status != SecretsStatus.AVAILABLE) return 0
        val h = heldAll()
        if (h.isEmpty()) return 0
        // A save that throws counts as failed, and that login stays held.
        val left = h.filter { !runCatching { c.secrets.save(SecretKind.COMPANY_KEY, it.key, it.value) }.getOrDefault(false) }
        writeHeld(left)
        val moved = h.size - left.size
        if (moved > 0) {
            // Bumped only when something moved, so unchanged state is not re-read.
            c.secretsRev++
            c.p.log("company logins: $moved moved from this device's keyring into LibreVault")
        }
        return moved
    }
}
