/*
 * Shows an info button titled "Disk encryption" whose text comes from the given Explain.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.install.Explain

internal class DiskEncryptionInfo(
    private val explain: Explain,
) {
    @Composable
    @JvmName("Content")
    fun Content() {
        InfoButton("Disk encryption", explain.info)
    }
}
