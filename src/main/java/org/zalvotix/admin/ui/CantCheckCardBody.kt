/*
 * Renders a card row saying the server can't be checked now. It shows the given reason and a
 * compact "Fix it" button that opens the server's KEYS section through the controller. Three
 * composable lambdas go to RowLayout: the icon, the two-line text column and the button.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

class CantCheckCardBody(
    private val why: String,
    private val controller: Controller,
    private val server: Server,
) {
    /**
     * As a ColumnScope extension, this must be called from inside a Column's content.
     */
    @Composable
    fun ColumnScope.Content() {
        RowLayout(
            false,
            true,
            { Icon(LpIcons.Key, contentDescription = null, tint = Lp.amber) },
            {
                Text(
                    "Can't check now",
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // Only the first exact match of the SSH message is shortened, and other reasons
                // show unchanged. For example, "Couldn't reach the server over SSH. Timed out"
                // becomes "No answer over SSH Timed out".
                Text(
                    why.replaceFirst("Couldn't reach the server over SSH.", "No answer over SSH"),
                    color = Lp.amber,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall,
                )
            },
            {
                // The button goes to KEYS whatever the reason text says.
                PillButton(
                    text = "Fix it",
                    icon = LpIcons.Key,
                    onClick = { controller.openSection(server, ServerSection.KEYS) },
                    modifier = Modifier,
                    style = PillStyle.PRIMARY,
                    compact = true,
                )
            },
        )
    }
}
