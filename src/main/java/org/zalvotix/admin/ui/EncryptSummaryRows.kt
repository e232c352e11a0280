/*
 * Lists the connection rows for an EncryptSummary: a login row, an unlock row when unlocking is
 * enabled, and a fixed identity row. When the device has an SSH config, both address rows use the
 * ssh alias; otherwise they use the plain user@ip form.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.server.EncryptSummary

internal class EncryptSummaryRows(
    private val controller: Controller,
    private val summary: EncryptSummary,
) {
    @Composable
    @JvmName("Content")
    fun ColumnScope.Content() {
        if (controller.p.device.hasSshConfig) {
            IconRow(LpIcons.terminal, Lp.cyan, "ssh ${summary.alias}", "${summary.sshUser}@${summary.ip}:${summary.sshPort}")
        } else {
            IconRow(LpIcons.server, Lp.cyan, "${summary.sshUser}@${summary.ip}", "port ${summary.sshPort}")
        }
        if (summary.unlockEnabled) {
            val lock = LpIcons.lock
            val violet = Lp.violet
            // For example, alias box gives "Unlock: ssh box-unlock"; without a config, the row
            // shows unlockUser@ip instead.
            val unlockText = if (controller.p.device.hasSshConfig) {
                val alias = summary.alias
                "Unlock: ssh ${alias}-unlock"
            } else {
                val unlockUser = summary.unlockUser
                val ip = summary.ip
                "Unlock: ${unlockUser}@$ip"
            }
            val unlockPort = summary.unlockPort
            IconRow(lock, violet, unlockText, "port $unlockPort")
        }
        // Shown in every case, whatever the config or unlock setting.
        IconRow(LpIcons.shield, Lp.green, "Identity checked against the script's fingerprints", "No trust on first use")
    }
}
