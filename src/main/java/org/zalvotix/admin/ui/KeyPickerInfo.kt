package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.brand.Brand

// Info button of the key picker; the text depends on whether the key is this phone's own.
class KeyPickerInfo(
    private val phone: Boolean
) {
    @Composable
    operator fun invoke() {
        // Both texts say only the public half reaches the server; the other text takes Brand.name
        // when composed.
        InfoButton(
            "SSH keys",
            if (phone) "This phone's own key, made on this phone. Only the PUBLIC half is sent to the server. The private half never leaves this phone's encrypted store. Each of your devices has its own key."
            else "Pick a key from ~/.ssh or one your SSH agent (such as Bitwarden's) holds. Only the PUBLIC half is sent to the server. The private half never leaves your agent or your disk, and ${Brand.name} never reads it.")
    }
}
