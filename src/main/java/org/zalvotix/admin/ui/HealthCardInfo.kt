/*
 * Draws the two extras beside the resources card header: an info popover on how the data is
 * gathered, then the expand chevron.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.brand.Brand

/**
 * The (i) popover and expand chevron - the two extras that ride next to the card header.
 */
internal class HealthCardInfo(private val isOpen: Boolean) {
    @Composable
    operator fun invoke() {
        // The text takes the app name from Brand, so it follows whatever name that holds.
        InfoButton(
            "Resources",
            "${Brand.name} looks at each server over SSH about once a minute, through one connection it " +
                "keeps open, so it never logs in again and again. It only reads: uptime, load, memory, disk " +
                "and Docker. Nothing is changed on the server.\n\n" +
                "The card is one line until you open it. A number turns amber or red here too when it needs " +
                "a look, so nothing hides while it is closed.",
        )
        Spacer(Modifier.width(4.dp))
        // The chevron's state comes only from the isOpen passed in here.
        Chevron(isOpen)
    }
}
