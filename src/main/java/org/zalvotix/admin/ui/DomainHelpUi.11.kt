package org.zalvotix.admin.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderCatalogue

// Intro for the managed DNS company; shows nothing when no managed company is listed.
@Composable
fun ManagedIntro(c: Controller) {
    // Returning here leaves the whole intro empty, including the heading card and the where-next
    // block below, not only the company blocks.
    val info = ProviderCatalogue.managed ?: return
    // The steps are listed in the order the user follows them; the API key has to exist before it
    // can be entered and saved.
    TopicGroup(
        null,
        listOf<@Composable (Modifier) -> Unit>(
            { m ->
                TopicBlock(
                    title = info.name,
                    body = info.about ?: "A free DNS company.",
                    icon = LpIcons.Cloud,
                    modifier = m,
                    badge = null,
                    art = TopicArt.Cloud,
                    privacy = info.privacy,
                    extra = {
                        LpLink("privacy.example/${info.id}", url = info.privacyUrl)
                    },
                )
            },
            { m ->
                TopicBlock(
                    title = "What will happen",
                    body = "Your records move to ${info.name}.",
                    icon = LpIcons.Link,
                    modifier = m,
                    badge = null,
                    art = TopicArt.Plug,
                    steps = {
                        Steps(
                            "Create an account",
                            "Add your domains",
                            "Generate API key",
                            "Enter the API key in ZalvoTix",
                            "Save",
                        )
                    },
                )
            },
        ),
    )
    // This heading sits between the two groups, so it introduces the where-next block below it.
    LpCard {
        Text("After you have the records and the API key",
            style = LpType.Section, color = LpColors.Forest)
    }
    TopicGroup(null, listOf<@Composable (Modifier) -> Unit>({ m -> WhereNextBlock(m) }))
}
