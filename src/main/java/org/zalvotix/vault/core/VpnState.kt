/*
 * Lists the three values a VpnState can take: UNKNOWN, CONNECTED and AWAY.
 */
package org.zalvotix.vault.core

enum class VpnState { UNKNOWN, CONNECTED, AWAY }
