/*
 * Draws a key record's fingerprint as two small text lines: a faint label above the value in ink
 * colour.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.bank.KeyRecord

// Fingerprint label and value shown for a key in KeyRegisterCard.
class KeyFingerprintLines(private val k: KeyRecord) {
    @Composable
    operator fun invoke(entryBox: ColumnScope) {
        Text("Fingerprint", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        // The fingerprint string is shown whole, not shortened.
        Text(k.fp, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
    }

}
