package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Commands
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Hosting
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.ServerProducts
import org.zalvotix.admin.model.Server

val LocalController = staticCompositionLocalOf<Controller?> { null }

/** Below this mark size the hosted-by badge is dropped. */
val BadgeMin = 28.dp

/** Where [s] actually runs — a Hosting link first, then the known owner of its
 *  address, then the operator's own network. Pure; the owner lookup itself
 *  is kicked off by [ServerIcon]. */
fun hostedBy(c: Controller, s: Server): HostedBy? {
    val linked = Hosting.linkedOf(s)
    // The address and its owner are only looked up when there is no Hosting link, because a link
    // is chosen first anyway.
    val ip = if (linked == null) c.dnsWanted.ipOf(s) else null
    val owner = if (linked == null && ip != null) c.netOwners.known(ip) else null
    val target = s.host?.takeIf { it.isNotBlank() }
        ?: Commands.sshTarget(s, c.hosts)?.first
        ?: s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')
    return Hosting.choose(linked, owner, Hosting.atHome(target))
}

/** The glyphs a server can wear, by the name saved in [Server.icon]. */
private val serverGlyphs: Map<String, ImageVector> = mapOf(
    "server" to LpIcons.server, "home" to LpIcons.home, "cloud" to LpIcons.cloud,
    "drive" to LpIcons.drive, "hardDrive" to LpIcons.hardDrive, "globe" to LpIcons.globe,
    "shield" to LpIcons.shield, "lock" to LpIcons.lock, "monitor" to LpIcons.monitor,
    "terminal" to LpIcons.terminal, "phone" to LpIcons.phone, "mail" to LpIcons.mail,
    "music" to LpIcons.music, "photos" to LpIcons.photos, "video" to LpIcons.video,
    "folder" to LpIcons.folder, "rocket" to LpIcons.rocket, "star" to LpIcons.star,
    "heart" to LpIcons.heart, "bolt" to LpIcons.bolt, "wifi" to LpIcons.wifi, "code" to LpIcons.code,
)

/** The glyph saved as [name]; the plain server glyph for a name it doesn't know. */
fun iconOf(name: String): ImageVector = serverGlyphs[name] ?: LpIcons.server

/** The theme colour saved as [name] in [Server.colour]; the accent for a name it doesn't know. */
fun colourOf(name: String?): Color = when (name) {
    "green" -> Lp.green
    "amber" -> Lp.amber
    "orange" -> Lp.orange
    "red" -> Lp.red
    "violet", "purple" -> Lp.violet
    "teal" -> Lp.cyanSoft
    "grey", "gray" -> Lp.muted
    else -> Lp.cyan
}

/** A standalone host mark: the products a box runs, with its hosted-by badge.
 *  Defaults drive it from [controller]; with [showVersions] and no [onClick],
 *  taps open the box's versions. */
@Composable
fun ServerIcon(
    server: Server,
    size: Dp = 44.dp,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    showVersions: Boolean = false,
    controller: Controller? = LocalController.current,
) {
    val products = controller?.let { c -> ServerProducts.productsOf(c, server).map { it.product } } ?: emptyList()
    // Below BadgeMin no badge is drawn, so the hosted-by result is not computed.
    val hostedBy = controller?.takeIf { size >= BadgeMin }?.let { c -> hostedBy(c, server) }
    // Resolve the address owner on first sight.
    if (controller != null && size >= BadgeMin && Hosting.linkedOf(server) == null) {
        val ip = controller.dnsWanted.ipOf(server)
        // Keyed on the address, so the owner lookup runs again when the address changes. A null
        // address launches nothing.
        LaunchedEffect(ip) { if (ip != null) controller.netOwners.ensure(controller, ip, server.name) }
    }
    ServerMark(
        products = products, size = size, hostedBy = hostedBy,
        glyph = iconOf(server.icon), tint = colourOf(server.colour),
        name = server.name, onClick = onClick ?: if (showVersions && controller != null) ({ controller.setVersionsFor(server.id) }) else null,
        modifier = modifier,
    )
}

/** The pure visual behind a server mark: the [products] drawn by [ProductMark]
 *  over [tint] with [glyph], and a [hostedBy] badge bottom-end when the mark is
 *  large enough. Everything lives in one fixed-size Box; taps get a button role
 *  and say which box. */
@Composable
fun ServerMark(
    products: List<Product>,
    size: Dp = 44.dp,
    hostedBy: HostedBy? = null,
    modifier: Modifier = Modifier,
    glyph: ImageVector = LpIcons.server,
    tint: Color = Lp.cyan,
    name: String = "",
    onClick: (() -> Unit)? = null,
) {
    // Size is checked again here, so callers passing a badge directly still lose it on small
    // marks.
    val badge = hostedBy.takeIf { size >= BadgeMin }
    // At 44dp the corner radius is about 12.9dp.
    val shape = RoundedCornerShape(size / 3.4f)
    val a11y = badge?.let { if (it.how == HostedBy.How.HOME) "at home" else "hosted by ${it.company?.name}" }
    Box(
        modifier = modifier
            .size(size)
            .semantics { contentDescription = name + (if (a11y != null) (if (name.isEmpty()) "" else ", ") + a11y else "") },
        contentAlignment = Alignment.TopStart,
    ) {
        // Clipping before clickable keeps the ripple inside the rounded tile. Only the tile takes
        // taps, not the badge.
        val tap = if (onClick != null) Modifier
            .clip(shape)
            .clickable(
                // Name the box for screen readers.
                onClickLabel = if (name.isEmpty()) "What runs on it" else "What runs on $name",
                role = Role.Button, onClick = onClick,
            )
        else Modifier
        ProductMark(products, glyph, tint, size, tap)
        if (badge != null) {
            // Bottom-end, overlapping the tile's corner.
            val b = (size * 0.46f).coerceAtLeast(14.dp)
            // Shifting by a tenth of the mark, 4.4dp at 44dp, pushes the badge past the corner.
            HostBadge(badge, b, Modifier.align(Alignment.BottomEnd).offset(size * 0.1f, size * 0.1f))
        }
    }
}

/** The owner badge: a home icon for the home case, the company's logo on its
 *  tile when one is known, else a letter on the swatch from
 *  [ProviderLogos.badge]; all ringed in the Look's `card2`. */
@Composable
fun HostBadge(h: HostedBy, size: Dp, modifier: Modifier = Modifier) {
    // Ring width: a ninth of the badge, at least 1.5dp.
    val ring = Modifier.border((size / 9f).coerceAtLeast(1.5.dp), Look.palette.card2, CircleShape)
    if (h.how == HostedBy.How.HOME) {
        val home = Color(0xFF1F8FE0)
        Box(modifier.size(size).clip(CircleShape).background(home).then(ring), contentAlignment = Alignment.Center) {
            Icon(LpIcons.home, null, Modifier.size(size * 0.58f), Color.White)
        }
        return
    }
    // Without a company, the non-home case draws no badge at all.
    val company = h.company ?: return
    // The id is preferred over the name, so both remembered lookups rerun only when this key
    // changes.
    val key = company.id ?: company.name
    val logo = remember(key) { ProviderLogos.find(key) }
    if (logo != null) {
        Box(modifier.size(size).clip(CircleShape).background(logo.tile).then(ring), contentAlignment = Alignment.Center) {
            LogoMark(logo, size)
        }
        return
    }
    val (letter, swatch) = remember(key) { ProviderLogos.badge(company.name) }
    Box(
        modifier.size(size).clip(CircleShape).background(swatch).then(ring),
        contentAlignment = Alignment.Center,
    ) {
        // Text is 42% of the badge, about 8.5sp on a 20.2dp badge.
        Text(letter, color = Color.White, fontSize = (size.value * 0.42f).sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
