/*
 * Renders an 18 dp cyan copy icon, clipped to rounded corners and clickable as a button; calling
 * the instance inside composition draws it, and each tap copies the chip's text and reports
 * through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller

/** The copy icon beside a status chip: puts the chip's copy text on the
 *  clipboard and confirms through the controller. */
internal class CopyChipIcon(private val clip: ClipboardManager, private val chip: StatusChip, private val controller: Controller?) {

    @Composable
    operator fun invoke() {
        Icon(
            LpIcons.copy, "Copy",
            Modifier.size(18.dp).clip(RoundedCornerShape(4.dp))
                .clickable(role = Role.Button) {
                    // A null copy text puts an empty string on the clipboard rather than skipping
                    // the write.
                    clip.setText(AnnotatedString(chip.copy.orEmpty()))
                    // With no controller the copy still happens, but no confirmation message is
                    // sent.
                    controller?.say("Copied.")
                },
            Lp.cyan,
        )
    }
}
