/*
 * Carries a code, expiry, address list and fingerprint as read-only values.
 */
package org.zalvotix.admin.app

class ConnectOpened(
    val code: String,
    val expires: String,
    val addresses: List<String>,
    val fingerprint: String,
)
