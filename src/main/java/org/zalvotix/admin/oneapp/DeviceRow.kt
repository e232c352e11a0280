package org.zalvotix.admin.oneapp

/** One enrolled device. [current] is true for this device. */
class DeviceRow(
    val id: String,
    val label: String,
    val platform: String?,
    val lastSeen: String?,
    val current: Boolean,
    /** Which keys this device holds; null when unknown. */
    val keySsh: Boolean? = null,
    val keyUnlock: Boolean? = null,
    val keyRoot: Boolean? = null,
    /** Labels of the logins this device holds. */
    val logins: List<String> = emptyList(),
)
