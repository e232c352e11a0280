package org.zalvotix.admin.platform

/** No on-device grants on this platform, so the snapshot is empty / unavailable. */
object NoPermissions : PermissionsControl {
    override val available: Boolean = false
    override fun list(): List<Permission> = emptyList()
    /**
     * Does nothing, and list is empty, so no id names a grant here.
     */
    override fun open(id: String) {}
}
