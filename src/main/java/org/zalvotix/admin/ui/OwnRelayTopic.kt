/*
 * Composable callable that draws the topic block for the own-relay choice, using the Modifier the
 * caller passes in. Clicking it writes OWN_RELAY into the shared kind state, and that change makes
 * the Chosen badge appear on the next recomposition.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.ConnectKind

internal class OwnRelayTopic(
    private val suggested: ConnectKind,
    private val kind: MutableState<ConnectKind>,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(m: Modifier) {
        // Gives zero, one or two badges, always with Chosen before Suggested; when the kind is
        // both chosen and suggested, both badges appear.
        val hint = listOfNotNull(
                (if (kind.value == ConnectKind.OWN_RELAY) "Chosen" to Lp.green else null),
                (if (suggested == ConnectKind.OWN_RELAY) "Suggested" to Lp.cyan else null),
            )
        TopicBlock(
                modifier = m,
                badges = hint,
                icon = LpIcons.server,
                title = "Use my own relay",
                subtitle = "A LibreConnect relay you run.",
                topicSlug = TopicArt.server,
                topicTitle = "Install the free LibreConnect relay app on a server with a public address, then enter its address. When the app manages that server it makes the join code itself.",
                onClick = {
                    kind.value = ConnectKind.OWN_RELAY
                },
            )
    }
}
