package org.zalvotix.admin.app

/**
 * Where the admin stands with a provider, as last checked. [message] is plain language the screen
 * prints as it is.
 */
class ProviderLink(val conn: ConnState, val message: String, val checkedAt: Long)
