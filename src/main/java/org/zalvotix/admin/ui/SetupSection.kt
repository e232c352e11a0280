package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PinPanel
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.StepState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshAt

/** A server's set-up state in a little dot: a tick when done, else how many steps are left. */
@Composable
internal fun SetupBadge(badge: Badge, modifier: Modifier = Modifier) {
    when (badge) {
        Badge.None -> {} // Nothing to say, so draw nothing rather than an empty dot.
        Badge.Done -> Box(
            modifier.size(20.dp).clip(CircleShape)
                .background(Lp.green.copy(alpha = 0.18f))
                .semantics { contentDescription = "Fully set up" },
            contentAlignment = Alignment.Center,
        ) { Icon(LpIcons.check, null, Modifier.size(12.dp), tint = Lp.green) }

        is Badge.Left -> Box(
            modifier.size(20.dp).clip(CircleShape).background(Lp.amber)
                // Screen readers get the words, not just the number.
                .semantics { contentDescription = NeedsCount.needWords(badge.n) },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                // Cap at 9+ so two digits do not overflow the circle.
                if (badge.n > 9) "9+" else badge.n.toString(),
                color = Color(0xFF241A00), fontSize = 11.sp, fontWeight = FontWeight.Bold,
                style = centred(11.sp),
            )
        }
    }
}

/**
 * Unknown step ids fall back to the same icon as "official".
 */
private fun stepIcon(id: String): ImageVector = when (id) {
    "hostname" -> LpIcons.server
    "provider" -> LpIcons.cloud
    "official" -> LpIcons.checkCircle
    "ssh-key", "login" -> LpIcons.key
    "reach" -> LpIcons.wifi
    "ports" -> LpIcons.terminal
    "crowdsec", "status-key" -> LpIcons.shield
    "unlock-trust" -> LpIcons.lock
    "unlock-key" -> LpIcons.unlock
    "vpn" -> LpIcons.users
    "installed" -> LpIcons.download
    else -> LpIcons.checkCircle
}

/** The pending identity check for one host, shown until the user answers it. */
@Composable
internal fun PinBox(c: Controller, s: Server, pin: PinPanel) {
    InsetPanel {
        // Any target other than the main address is worded as the unlock address.
        val where = if (pin.at == SshAt.MAIN) "server" else "unlock address"
        // While reading, only the note is shown, so "Trust it" cannot be pressed before any key
        // has arrived.
        if (pin.busy) {
            NoteLine("Reading the $where's identity…", Lp.cyan, LpIcons.clock)
            return@InsetPanel
        }
        // No key lines means nothing was read. The user is offered a retry instead of trust, and a
        // blank message falls back to "No answer."
        if (pin.keyLines.isBlank()) {
            NoteLine(pin.message.ifBlank { "No answer." }, Lp.amber, LpIcons.warn)
            VSpace(10)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PillButton("Try again", LpIcons.refresh, { c.setup.startPin(s, pin.at) }, Modifier, PillStyle.FILLED)
                PillButton("Cancel", null, { c.setup.cancelPin() }, Modifier, PillStyle.OUTLINED)
            }
            return@InsetPanel
        }
        Text(
            "The $where says it is:",
            style = MaterialTheme.typography.bodySmall,
        )
        VSpace(6)
        pin.fingerprints.forEach { fp ->
            FingerprintText(fp)
            VSpace(4)
        }
        VSpace(8)
        Text(
            "Compare it with what your provider's console or the install shows. Only say yes if it matches.",
            color = Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
        VSpace(10)
        // A message here follows a read that succeeded, so it is shown in red, unlike the amber
        // note used when nothing came back.
        if (pin.message.isNotBlank()) {
            NoteLine(pin.message, Lp.red, LpIcons.warn)
            VSpace(8)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Trust it", LpIcons.check, { c.setup.trustPin(s) }, Modifier, PillStyle.FILLED)
            PillButton("Cancel", null, { c.setup.cancelPin() }, Modifier, PillStyle.OUTLINED)
        }
    }
}

/** A host key fingerprint, in a fixed-width face so it can be compared character by character. */
@Composable
private fun FingerprintText(fp: String) {
    Text(fp, color = Lp.ink, style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace))
}

/** The marks drawn for each product's tile. */
private object PaletteLogos {
    val reportalBanner: ImageVector get() = LpIcons.home

    fun forProduct(p: Product): ImageVector = when (p) {
        Product.ZALVOTIX -> LpIcons.home
        Product.BACKUP -> LpIcons.drive
        Product.LIBREPOST -> LpIcons.mail
    }
}

/**
 * One product's tile: its mark, name and line, then Installed with a way to remove it, the reason
 * it can't be installed yet, or Install.
 */
@Composable
private fun ColumnScope.InstalledTile(
    logo: ImageVector,
    title: String,
    sub: String,
    installed: Boolean,
    onInstall: () -> Unit,
    onRemove: (() -> Unit)? = null,
    canInstall: String? = null,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(logo, if (installed) Lp.green else Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneLine(title, MaterialTheme.typography.bodyLarge)
            Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
    VSpace(8)
    when {
        installed -> Row(verticalAlignment = Alignment.CenterVertically) {
            Tag("Installed", Lp.green)
            if (onRemove != null) {
                Spacer(Modifier.weight(1f))
                PillButton("Remove", LpIcons.trash, onRemove, Modifier, PillStyle.OUTLINED, compact = true)
            }
        }
        canInstall != null -> Text(canInstall, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        else -> PillButton("Install", LpIcons.download, onInstall, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/** The product tiles, two across when there is room, each in its own box. */
@Composable
private fun BoxWithConstraintsScope.InstalledTiles(tiles: List<@Composable ColumnScope.() -> Unit>) {
    val columns = if (maxWidth >= 560.dp) 2 else 1
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (row in tiles.chunked(columns)) Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            for (tile in row) EntryBox(modifier = Modifier.weight(1f), first = true) { tile() }
            repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}

/** What is installed on this server, and what could be. */
@Composable
internal fun InstalledCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    // Roles.has gives true, false or null, and null means not read yet. Only a definite true
    // counts as ZalvoTix being here.
    val lpHere = Roles.has(s, Product.ZALVOTIX)
    val installed = Product.values().count { Roles.has(s, it) == true }
    // Only products known to be absent are counted. Other products count only once ZalvoTix is
    // known to be here. For example, with ZalvoTix and three others all absent, this gives 1.
    val available = Product.values().count { p ->
        Roles.has(s, p) == false && (p == Product.ZALVOTIX || lpHere == true)
    }
    // We checked and could not read it. Said as such, not as "0 installed".
    val gaveUp = c.appsGaveUp[s.id] == true
    LpCard(modifier) {
        CardTitle(
            LpIcons.grid, "Software",
            subtitle = when {
                // If any product is still unread, no counts are shown at all, so a partial read
                // never passes for a total.
                Product.values().any { Roles.has(s, it) == null } -> if (gaveUp) "Couldn't check" else "Checking…"
                else -> listOf("$installed installed", "$available available to install").joinToString(" · ")
            },
        ) {}
        VSpace(10)
        // The explicit type arguments make each element a composable ColumnScope lambda, so
        // InstalledTiles can lay the tiles out itself.
        val tiles = Product.values().map<Product, @Composable ColumnScope.() -> Unit> { p ->
            {
                when {
                    // Unread comes first, so a product with an unknown state never gets an install
                    // or remove tile.
                    Roles.has(s, p) == null ->
                        NoteLine(
                            if (p == Product.ZALVOTIX && gaveUp) "Could not read the server. Check the connection above."
                            else "Reading the server…",
                            Lp.faint, LpIcons.clock,
                        )
                    p == Product.ZALVOTIX -> InstalledTile(
                        PaletteLogos.reportalBanner, "ZalvoTix Server", "the portal itself",
                        installed = Roles.has(s, p) == true,
                        onInstall = { c.installApp(s, p) },
                    )
                    else -> InstalledTile(
                        logo = PaletteLogos.forProduct(p),
                        title = p.title,
                        sub = p.blurb,
                        installed = Roles.has(s, p) == true,
                        onInstall = { c.installApp(s, p) },
                        onRemove = { c.removeApp(s, p) },
                        canInstall = if (p == Product.ZALVOTIX || lpHere == true) null
                            else "Needs ZalvoTix Server on this box first",
                    )
                }
            }
        }
        LookBoxWithConstraints(Modifier.fillMaxWidth()) { InstalledTiles(tiles) }
    }
}

/**
 * The Setup section: the pending identity check and proposed change for this server, its setup
 * checklist (open steps first, then done and skipped ones), its checks, its control panel and relay
 * tools, and what is installed on it.
 */
@Composable
fun SetupSectionPage(c: Controller, s: Server) {
    val view = c.setup.view(s)
    SectionHeader(
        LpIcons.checkCircle, "Setup",
        sub = if (!view.known) "Checking\u2026" else if (view.left == 0) "Everything is set up" else plural(view.left, "thing") + " to do",
    )
    c.setup.pin?.takeIf { it.serverId == s.id }?.let { PinBox(c, s, it) }
    ChangeBox(c, s, false)
    LpCard {
        CardTitle(LpIcons.list, "Steps", "What this server needs from you") { SetupBadge(view.badge) }
        VSpace(10)
        (view.open + view.done + view.skipped).forEachIndexed { i, step ->
            val tint = when (step.state) {
                StepState.DONE -> Lp.green
                StepState.OPEN -> Lp.amber
                StepState.SKIPPED -> Lp.muted
            }
            ListRowItem(
                stepIcon(step.id), tint, i == 0,
                {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        when (step.state) {
                            StepState.OPEN -> {
                                step.actions.forEach { a -> PillButton(a.label, null, a.run, Modifier, PillStyle.FILLED) }
                                if (step.canSkip) PillButton("Skip", null, { c.setup.skip(s, step.id) }, Modifier, PillStyle.OUTLINED)
                            }
                            StepState.SKIPPED -> PillButton("Do it now", null, { c.setup.unskip(s, step.id) }, Modifier, PillStyle.OUTLINED)
                            StepState.DONE -> Unit
                        }
                    }
                },
                body = {
                    Column(horizontalAlignment = Alignment.Start) {
                        OneLine(step.title, MaterialTheme.typography.bodyLarge)
                        if (step.detail.isNotBlank()) OneLine(step.detail, MaterialTheme.typography.bodySmall, color = Lp.faint)
                    }
                },
            )
        }
    }
    ServerChecksCard(c, s)
    ControlPanelCard(c, s)
    RelayCard(c, s)
    InstalledCard(c, s)
}
