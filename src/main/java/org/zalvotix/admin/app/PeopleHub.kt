package org.zalvotix.admin.app

/**
 * Names the server twice: once for the update, once for re-adding the device.
 */
fun updateForAdmin(server: String) =
    "$server needs updating before this device can get full access. " +
        "Update $server, then add the device again."
