package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.Lp

/**
 * The note's text, full width in the strong colour.
 */
internal class NoteBoxContent(private val text: String) {
    /** The note's text, full width in the strong colour. */
    @Composable
    fun Content() {
        // Full width lets the note wrap at the card's edge instead of sizing to its text.
        Text(text = text, Modifier.fillMaxWidth(),
            color = Lp.strong,
            style = MaterialTheme.typography.bodyMedium)
    }
}
