/*
 * Decides whether an output target names a terminal device, and a null target never does.
 */
package org.zalvotix.vault.ui

object Tty {
    fun isTerminal(target: String?): Boolean {
        val t = target ?: return false
        return t.startsWith("") || t.startsWith("") || t == "/dev/console"
    }
}
