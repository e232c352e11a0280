/*
 * Draws the fingerprint of one machine row as one line of monospace text, given as content for a
 * column.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.ui.Lp

/** Shows the fingerprint the machine reported, in monospace. */
internal class AddMachineFingerprint(private val row: MachineRow) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(scope: ColumnScope) {
    // Monospace gives every character the same width, so two fingerprints line up for comparison
    // by eye.
    Text(
      row.fingerprint,
      color = Lp.strong,
      style = MaterialTheme.typography.titleMedium,
      fontFamily = FontFamily.Monospace,
    )
  }
}
