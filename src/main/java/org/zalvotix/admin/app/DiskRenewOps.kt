package org.zalvotix.admin.app

/**
 * The hands that touch the disks and the Vault. They are an interface so the rules that decide
 * what is removable can be exercised without a real box. `null` from [disks] or [slots] means the
 * read failed, which is not the same as an empty list.
 */
interface DiskRenewOps {
    /**
     * This returns null when the read fails and an empty list when there are no disks.
     */
    suspend fun disks(): List<LuksDisk>?
    suspend fun opens(dev: String, pw: String): Boolean
    suspend fun slots(dev: String): List<Int>?
    suspend fun opensSlot(dev: String, slot: Int, pw: String): Boolean
    suspend fun opensSlotWithKeyFile(dev: String, slot: Int, keyFile: String): Boolean
    suspend fun addKey(dev: String, old: String, p2: String): Boolean
    suspend fun removeKey(dev: String, pw: String, keeping: String): Boolean
    /**
     * This removes by slot number. DiskKeys passes the admin's own password as auth.
     */
    suspend fun killSlot(dev: String, slot: Int, auth: String): Boolean

    /** Saves the new password. */
    suspend fun saveVault(pw: String, origin: String?, pending: Boolean): Boolean
}
