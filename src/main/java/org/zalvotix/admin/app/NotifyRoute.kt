package org.zalvotix.admin.app

/**
 * A notification tap waiting to be handed to the navigation host.
 */
object NotifyRoute {
    /** The route to open next, or null when there is none. */
    @Volatile var next: String? = null
}
