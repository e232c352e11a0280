/*
 * Contract for a set of hosts that can be checked, changed and listed.
 */
package org.zalvotix.vault.ui

interface NeverHere {
    fun has(host: String): Boolean
    fun add(host: String)
    fun remove(host: String)
    fun all(): List<String>
}
