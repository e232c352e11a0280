/*
 * Carries a launch's success flag and a message that is empty by default.
 */
package org.zalvotix.admin.platform

class LaunchResult(val ok: Boolean, val message: String = "")
