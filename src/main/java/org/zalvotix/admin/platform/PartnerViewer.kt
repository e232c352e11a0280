package org.zalvotix.admin.platform

// What the partner says about the person looking at the library.
class PartnerViewer(
    val admin: Boolean,
    val serversKeepAppsPrivate: Boolean,
) {
    companion object {
        /**
         * A shared viewer that is admin and whose servers do not keep apps private.
         */
        val OWNER = PartnerViewer(admin = true, serversKeepAppsPrivate = false)
    }
}
