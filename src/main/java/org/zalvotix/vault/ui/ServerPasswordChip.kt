/*
 * Shows a chip that copies a server's stored password, and nothing when it is null.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.vault.core.ConnServer

@Composable
fun ServerPasswordChip(server: ConnServer, model: VaultModel) {
    val pw = server.password ?: return
    CopyChip { model.platform.copy(pw) }
}
