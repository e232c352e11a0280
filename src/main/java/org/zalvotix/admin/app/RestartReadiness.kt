package org.zalvotix.admin.app

/**
 * Whether this server can be restarted now: it is ready when it is not encrypted, or when neither
 * its key nor its password is missing.
 */
class RestartReadiness(
    val encrypted: Boolean,
    val keyMissing: Boolean,
    val passwordMissing: Boolean,
    val secretsLocked: Boolean,
) {
    /**
     * An unencrypted server is ready whatever the key and password flags say.
     */
    val ready: Boolean get() = !encrypted || (!keyMissing && !passwordMissing)
}
