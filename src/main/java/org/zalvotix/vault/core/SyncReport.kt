/*
 * Result holder: a sent count and a serverWon list, both empty by default.
 */
package org.zalvotix.vault.core

class SyncReport(
    val sent: Int = 0,
    val serverWon: List<String> = emptyList(),
)
