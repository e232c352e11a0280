/*
 * Holds a verification outcome with an optional message, empty by default.
 */
package org.zalvotix.admin.install

data class Verified(val ok: Boolean, val message: String = "")
