package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.vector.ImageVector

// One field offered to a card-suggestion overlay: its icon, label and value.
internal class QuickCopy(val icon: ImageVector, val label: String, val value: String) {
    // Short label for the overlay button.
    val short: String get() = when (label) {
        "card number" -> "Number"
        "security code" -> "Code"
        else -> label.replaceFirstChar { it.uppercase() }
    }
}
