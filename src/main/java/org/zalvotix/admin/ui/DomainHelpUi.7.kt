package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/**
 * The plain language guide to domains.
 */
@Composable
fun DomainGuideScreen(c: Controller) {
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("How domains work", "In plain words", { c.goBack() }, LpIcons.globe)
            // weight(1f) gives this column the height left under the header. verticalScroll needs
            // that bounded height, and the header stays fixed while only the guide scrolls.
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                GuideBlocks(c)
            }
        }
    }
}

@Composable
private fun GuideBlocks(controller: Controller) {
    // Every block forwards the Modifier m it receives to TopicBlock, unchanged.
    TopicGroup("What a domain is", listOf({ m ->
        TopicBlock(
            "A domain is your address", "The name people type to reach you.", LpIcons.globe, m,
            art = TopicArt.globe,
            body = "It is the part after the @ in your email, you@yourdomain.example, and the part you type in a browser to get to a website. It points at your one server. Clients do not need one; everything they use is already there behind that name.",
        )
    }, { m ->
        TopicBlock(
            "The one you look at most", "Your single start page lives here.", LpIcons.users, m,
            art = TopicArt.people,
            body = "A domain is an address, not a custodian. The names and files behind it are protected even from the company you bought it from.",
        )
    }))

    TopicGroup("Two companies, two jobs", listOf({ m ->
        TopicBlock(
            "Who you bought it from", "Where you get and renew a name.", LpIcons.users, m,
            art = TopicArt.people,
            body = "With few exceptions this is not the company that runs your records. There are exceptions, so check what the offer covers.",
        )
    }, { m ->
        TopicBlock(
            "Who runs your records", "Where the names that find your server are kept.", LpIcons.cloud, m,
            art = TopicArt.cloud,
            body = "Somewhere has to keep the records that turn your name into your server. It can be the place you bought it, your own computer, or a company whose whole job is to run that, one for each domain you keep.",
        )
    }))

    TopicGroup("Three ways to set it up", listOf({ m ->
        TopicBlock(
            "Buy from one company and run it yourself", "Cheapest, more steps.", LpIcons.users, m,
            art = TopicArt.people,
            body = "You buy the name here, then copy a couple of values from this app into your registrar's site. The steps always start a directory lookup, then a minute or two for it to take effect.",
        )
    }, { m ->
        TopicBlock(
            "Buy directly from the company running the records", "Check the fee and renewal terms.", LpIcons.cloud, m,
            art = TopicArt.cloud,
            body = "Often the right choice when you want the fewest moving parts, but do not assume it is cheap or that buyer protections match a familiar domain registrar.",
        )
    }, { m ->
        TopicBlock(
            "Keep your own records on your computer", "For those who want full control.", LpIcons.hardDrive, m,
            art = TopicArt.devices,
            body = "This allows you to update they automatically, every time you ask.\n\n" +
                "The whole thing is instant, it's nothing nested.",
        )
    }))

    TopicGroup("Pointing a domain at a new DNS company", listOf({ m ->
        TopicBlock(
            "Write it down before you start", "Do not leave the old setup half working.", LpIcons.refresh, m,
            art = TopicArt.refresh,
            body = "The important part is that your mail keeps arriving. See what is already on the domain first and make the new setup reproduce it, rather than starting from this app's defaults alone.",
        )
    }, { m ->
        TopicBlock(
            "Wait 24 to 48 hours before you decommission", "Leave the other one running until then.", LpIcons.clock, m,
            art = TopicArt.clock,
            body = "Why 24-48 hours?\n\n" +
                "Because every place that remmembers your ip and domain name also forgets it eventually, now bad in home routers apparently.\n\n" +
                "There are many bad solutions to this, but 24-48 hours is good.\n\n" +
                "Also, you might want to make very long Zone Transfers even without deleting anything, because in this case the mail could flow or not but more risky.",
        )
    }))

    // The heading and the first body both use Brand.name, so they change with the brand.
    TopicGroup("What ${Brand.name} does for you", listOf({ m ->
        TopicBlock(
            "A domain is an address, not a custodian", "The creators can't take the domain from you.", LpIcons.rocket, m,
            art = TopicArt.rocket,
            body = Brand.name + " has every single record published to a hidden directory distinct from yours, signed with your own key, so the companies in the middle can only see the encrypted copy.",
        )
    }, { m ->
        TopicBlock(
            "Multiple directory entries", "One outage does not silence you.", LpIcons.refresh, m,
            art = TopicArt.refresh,
            body = "You get several independent providers (picks based on availability) to check for updates.\n\n" +
                "You can also force them to hit it all at once, or staggered, which is recommended since servers that don't route mail don't usually check the directory of course.\n\n" +
                "Also it indicates whether they got ALL the records.",
        )
    }, { m ->
        TopicBlock(
            "Recover record keys later", "If one of your devices is lost.", LpIcons.shield, m,
            art = TopicArt.shield,
            body = "You would still be able to use your devices and mail / cloud content.\n\n" +
                "But anyways its cheaper to just restore backups, but its still good.",
        )
    }))

    // One block per DNS company, all in a single group.
    val blocks = dnsCompanies().map { p ->
        val blk: @Composable (Modifier) -> Unit = { m ->
            TopicBlock(
                p.name, "${p.steps.size} short steps, then it is connected.", LpIcons.key, m,
                onOpen = null,
                art = TopicArt.cloud,
                body = p.caveat ?: p.privacy,
                content = {
                    p.steps.forEachIndexed { i, step -> Text("${i + 1}. $step") }
                },
            )
        }
        // The explicit @Composable (Modifier) -> Unit type makes each mapped lambda composable.
        // The list then has the same element type as the hand-written lists above, so it can be
        // passed to TopicGroup.
        blk
    }
    // Each company gets one block in a single group, in the order dnsCompanies() returns them. The
    // subtitle count comes from p.steps.size, so it always matches the numbered list, which starts
    // at 1. The body shows the caveat when there is one and otherwise the privacy text. onOpen is
    // null, so these blocks only show their content.
    TopicGroup("Connecting a company", blocks)

    // This does the same goBack as the header arrow, so the guide can be left from the bottom
    // after scrolling.
    PillButton("Back", LpIcons.arrowLeft, { controller.goBack() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
}

/**
 * The section that offers to buy a new domain, use one the person already
 * has, or read about how domains work.
 */
@Composable
fun AddDomainSection(c: Controller, s: Server) {
    // The domains state is read once here and captured by the buy action below. That action resets
    // the buy flow before switching the screen, so a new visit never starts from an earlier
    // search.
    val d = c.domains
    // With a null title this group has no heading of its own.
    TopicGroup(null, listOf({ m ->
        TopicBlock(
            "Buy a new domain", "Search a name and buy it in the app.", LpIcons.compass, m,
            art = TopicArt.cloud,
            onOpen = { d.buy.reset(); c.screen = Screen.BuyDomain },
            body ="You see the name, the price per year and the company before anything is bought, and press the buy button yourself.",
        )
    }, { m ->
        TopicBlock(
            "Use a domain I already have", "Add it and pick where its records are kept.", LpIcons.globe, m,
            art = TopicArt.globe,
            onOpen = { c.installer.openDomainFlow(s) },
        )
    }, { m ->
        TopicBlock(
            "How domains work", "Buy from one company or move DNS to another.", LpIcons.users, m,
            art = TopicArt.people, goNext = true,
        )
    }))
}
