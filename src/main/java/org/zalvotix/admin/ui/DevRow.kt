package org.zalvotix.admin.ui

/** One device as the devices screen lists it. Only [name] is always known;
 *  [address] and the other details may be missing.
 */
class DevRow(
    val name: String,
    val address: String?,
    val platform: String?,
    val connected: Boolean,
    val lastSeenMs: Long?,
    val note: String?,
    /** True for a device that signs in through the app. */
    val app: Boolean,
    /** The app's id for this device, if any. */
    val appId: String? = null,
)
