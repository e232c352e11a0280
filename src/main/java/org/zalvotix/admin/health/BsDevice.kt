package org.zalvotix.admin.health

/** One of the owner's devices, for the device trust bubble. */
data class BsDevice(
    val id: String,
    val name: String,
    val sshFp: String?,
    val unlockKey: Boolean?,
    /** The device's platform, when it reported one. */
    val platform: String? = null,
    /** Which person this device pairs for; "owner" when omitted. */
    val personId: String = "owner",
) {
    /**
     * "SHA256:AbCdEfGh12" gives "AbCdEfGh"; a null or blank fingerprint gives null, never an empty
     * label.
     */
    val keyShort: String? get() = sshFp?.removePrefix("SHA256:")?.take(8)?.ifBlank { null }
}
