/*
 * Suspend steps for a vault copy, most of them returning a VcOut.
 */
package org.zalvotix.admin.app

/** The operations the vault copy needs. */
interface VaultCopyOps {
    /**
     * Defaults to an empty VcOut(0, "").
     */
    suspend fun fetchNow(): VcOut = VcOut(0, "")
    suspend fun prepare(): VcOut

    suspend fun allow(publicKey: String, from: String): VcOut
    suspend fun activate(): VcOut
    /**
     * Defaults to null.
     */
    suspend fun fetchTarget(): String? = null
    suspend fun revoke(): VcOut
    suspend fun remove(): VcOut
}
