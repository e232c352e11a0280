package org.zalvotix.admin.app

/**
 * The first-run onboarding window.
 *
 * `address` is where the box is reached; `code` the one-time pairing code;
 * `fingerprint` the box certificate's fingerprint; `until` the deadline at
 * which the window closes.
 */
class SetupWindow(
    val address: String,
    val code: String,
    val fingerprint: String,
    val until: String,
)
