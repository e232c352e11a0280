/*
 * Holds one app invite: its id, person, device name and optional expiry.
 */
package org.zalvotix.admin.oneapp

class AppInvite(
    val id: String,
    val person: String,
    val deviceName: String,
    val expiresAt: String?,
)
