package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.PhoneApp
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AppGrant
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text

// Where the built-in sign-in apps are downloaded from.
private const val APPS_DOWNLOAD = "https://portal.example/download"

// Infrastructure containers, hidden from the in-use list.
private val INFRA = setOf(
    "gluetun", "zalvotix_catalog", "zalvotix_ip", "dockerproxy", "docker-proxy", "socket-proxy",
    "watchtower", "cloudflared", "wireguard",
)

// Apps in use on the server: the health doc's apps plus the services vaultwarden and stalwart, or, without a
// health doc, the server's own app list minus the other known services. Infra and "unit:" entries are hidden;
// ids starting with "libre" come first, the rest by their pretty name. Null when nothing is known yet.
fun usedAppsOf(c: Controller, s: Server): List<String>? {
    val doc: HealthDoc? = c.health.doc(s)
    val ids: List<String> = if (doc != null) {
        // The filter binds only to the services list, so every health app is kept and vaultwarden
        // and stalwart are the only services added.
        HealthView.apps(doc).map { it.id } + HealthView.services(doc).map { it.id }
            .filter { it == "vaultwarden" || it == "stalwart" }
    } else {
        // Known services are skipped here too, except the two a user signs into.
        (s.apps ?: return null).filter {
            // This keeps ids absent from KEY, and also vaultwarden and stalwart even though they
            // are in KEY.
            !(HealthView.KEY.contains(it) && it != "vaultwarden" && it != "stalwart")
        }
    }
    // Filtering comes before distinct and sorting; for example "libresync" sorts ahead of
    // "vaultwarden", and non-libre ids follow by lowercase pretty name.
    return ids
        .filter { it !in INFRA && !it.startsWith("unit:") }
        .distinct()
        .sortedWith(compareBy({ if (it.startsWith("libre")) 0 else 1 }, { HealthView.pretty(it).lowercase() }))
}

// Apps reachable by signing in, in the tile's order: null while the health doc is still in flight on an SSH
// server (the caller's spinner), else the built-in apps first, then the rest the paired phone reported.
fun loginAppsFor(c: Controller, s: Server): List<LoginApp>? {
    val ssh = c.hasSsh(s)
    val h: HealthDoc? = if (ssh) c.health.doc(s) else null
    // Null tells the caller to keep its spinner; servers without SSH never wait, and for them
    // deployed stays empty.
    if (ssh && h == null) return null
    // Apps the paired phone reported.
    val served: Paired? = s.paired
    val verbed: List<PhoneApp> = served?.phoneApps ?: emptyList()
    val hasSync = s.runsZalvoTix == true || s.paired != null
    val deployed = if (h != null) HealthView.apps(h).map { it.id } + HealthView.services(h).map { it.id } else emptyList()
    // LibreSync leads on ZalvoTix or paired servers, LibreMoney when the server deploys it or the phone has it.
    val lead = buildList {
        if (hasSync) add(LoginApp(PhoneApp("libresync", "org.zalvotix.libresync", "LibreSync"), APPS_DOWNLOAD))
        if ("libremoney" in deployed || verbed.any { it.app == "libremoney" }) add(
            LoginApp(PhoneApp("libremoney", "org.zalvotix.libremoney", "LibreMoney"), APPS_DOWNLOAD),
        )
    }
    // The rest of the phone's apps, each with its own install link; one entry per package.
    val handled = lead.map { it.app }
    // A phone app is dropped when it matches a lead app by id or by package, so LibreSync or
    // LibreMoney reported by the phone never appears twice.
    val extra = verbed.filter { v -> handled.none { it.app == v.app || it.pkg == v.pkg } }
        .map { LoginApp(it, it.installUrl) }
    // distinctBy keeps the first entry per package, so a lead app wins over any phone entry
    // sharing its package.
    return (lead + extra).distinctBy { it.app.pkg }
}

@Composable
 fun SectionHead(icon: ImageVector, label: String, count: Int) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 32.dp)
        Spacer(Modifier.width(10.dp))
        OneLine(label, MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold), Lp.ink, Modifier.weight(1f))
        MetaChip("$count")
    }
}

// Apps on this server, as one sheet: the sign-in apps this device has and holds a grant for on the server,
// then the apps in use.
@Composable
fun ServerAppsSheet(c: Controller, s: Server, apps: List<LoginApp>, used: List<String>, close: () -> Unit) {
    // The grants, loaded off the main thread per server; empty when app logins are unavailable.
    val grants = remember { mutableStateOf<List<AppGrant>?>(null) }
    LaunchedEffect(s.id) {
        // Keyed on the server id, so the grants reload when the sheet moves to another server.
        grants.value = if (!c.p.appLogins.available) emptyList() else withContext(c.p.io) { c.p.appLogins.grants() }
    }
    val phone = c.p.device.kind == "android"
    LpSheet("Apps", s.name, onClose = close, icon = LpIcons.grid) {
        // Off the phone only LibreSync counts as installed, and only when the launcher sees it.
        val syncable = { la: LoginApp -> la.app.app == "libresync" && c.p.launcher.syncInstalled() }
        // Grants stay null until the load finishes, and the "== true" check treats null as no
        // grant, so nothing is shown until then.
        val shown = apps.filter {
            (if (phone) c.p.launcher.installed(it.app.pkg) else syncable(it)) &&
                grants.value?.any { g -> g.serverId == s.id && g.appId == it.app.app } == true
        }
        if (shown.isNotEmpty()) InsetPanel {
            shown.forEachIndexed { i, app ->
                StatusRow(
                    text = app.app.name,
                    icon = { PhoneAppIcon(c, app.app.pkg, 40.dp) { AppTile(app.app.app) } },
                )
                // Dividers go only between rows, never after the last one.
                if (i < shown.lastIndex) PanelDivider()
            }
        }
        if (used.isNotEmpty()) InsetPanel {
            used.forEachIndexed { i, id ->
                StatusRow(text = HealthView.pretty(id), icon = { AppTile(id) })
                if (i < used.lastIndex) PanelDivider()
            }
        }
    }
}

/** One app in a sheet list: its icon, then its name. */
@Composable
private fun StatusRow(text: String, icon: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(12.dp))
        OneLine(text, MaterialTheme.typography.bodyLarge, Lp.ink, Modifier.weight(1f))
    }
}

/** An app's own icon when the app has one, else a tile with its first letter. */
@Composable
private fun AppTile(id: String) {
    if (AppIcons.of(id) != null) {
        AppIconImage(id, 40.dp)
    } else {
        Box(Modifier.size(40.dp).iconBoxFill(Lp.cyan, RoundedCornerShape(10.dp)), contentAlignment = Alignment.Center) {
            Text(HealthView.pretty(id).take(1), color = chipInk(Lp.cyan, Look.palette), fontWeight = FontWeight.Bold)
        }
    }
}

/** The thin line between rows of a panel. */
@Composable
private fun PanelDivider() {
    HorizontalDivider(color = Lp.cardBorder)
}

// The app's launcher icon with rounded corners, or the fallback when the launcher has none.
@Composable
 fun PhoneAppIcon(c: Controller, pkg: String, size: Dp, fallback: @Composable () -> Unit) {
    // The icon lookup is cached per package, so recomposition does not repeat it.
    val bmp = remember(pkg) { c.p.launcher.appIcon(pkg) }
    // The corner radius is a quarter of the size, so 40.dp gives 10.dp corners.
    if (bmp == null) fallback() else Image(bmp, null, Modifier.size(size).clip(RoundedCornerShape(size / 4)))
}
