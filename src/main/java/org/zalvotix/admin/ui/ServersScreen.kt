/*
 * Compose UI for the servers screen and the pieces it is built from. ServersScreen reads shared
 * state on the Controller: servers, reach, hiddenRoles, settings, search and searchOpen. From that
 * it decides whether filters and search appear and builds the row groups. It then lays out the
 * header content, the update banner, the task strip, a pull-to-refresh list and the welcome start.
 * FiltersBox, KindDropRow and ServerSearch write search, searchOpen and hiddenRoles back to the
 * Controller, and the next composition of ServersScreen reads them again. The other functions map
 * Reach and Role values to colours, labels and icons, draw header buttons with count badges, and
 * show a server's products in a sheet.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.ProductInfo
import org.zalvotix.admin.app.HostedBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.pullToRefresh
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role as SemanticsRole
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.model.Reach
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.border
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.style.TextOverflow
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardLink
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.ServerProducts

// Sizing constants for the header box: its corner radius and its size.

const val HeaderBoxSize = 44
/**
 * HeaderBox below writes 44.dp and 12.dp directly instead of reading these constants, so changing
 * them does not resize that box.
 */
const val HeaderBoxCorner = 12f

/**
 * The opt-in is needed because the pullToRefresh modifier, its state and its indicator are
 * experimental Material3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(c: Controller) {
    val listState = rememberLazyListState()
    // Keyed on Unit, so this runs once each time the screen enters composition, and only when no
    // reach results are held yet; recompositions do not trigger it again.
    LaunchedEffect(Unit) { if (c.reach.isEmpty()) c.refresh() }
    LoadDashboards(c)
    val hidden = c.hiddenRoles
    val mine = c.settings.groupBy == "mine"
    // Every Role except MEMBER is always offered, in enum declaration order. MEMBER is offered
    // only when at least one server's Roles.of is MEMBER, so a list with no member servers never
    // shows an empty member filter.
    val roles = Role.values().filter { it != Role.MEMBER || c.servers.any { s -> Roles.of(s) == it } }
    // Filters appear from four servers up, or with fewer when some roles are already hidden, so a
    // hidden kind can still be shown again. In the "mine" grouping they never appear. Example: 3
    // servers with nothing hidden gives no filters; 3 servers with BACKUP hidden gives filters.
    val showFilters = !mine && (c.servers.size >= 4 || hidden.isNotEmpty())
    val showSearch = c.servers.size >= 6
    // off is the hidden set only while the filters are visible and is empty otherwise. The list
    // content receives both hidden and off.
    val off = if (showFilters) hidden else emptySet()
    // Keyed on showSearch, so this runs on entry and again whenever the field's visibility flips.
    // When the server count falls below six, the query is cleared so that no text stays set while
    // there is no field to show or edit it.
    LaunchedEffect(showSearch) { if (!showSearch) c.search = "" }
    // In the "mine" grouping the Controller supplies the groups. Otherwise the flat list becomes a
    // single unnamed group, and that group is dropped when it is empty. In that mode groups is
    // empty exactly when no row would be shown.
    val groups = if (mine) c.visibleGroups() else listOf(null to c.visibleFlat()).filter { it.second.isNotEmpty() }
    val noRows = groups.isEmpty()
    // The State object itself is handed to ServersListContent, while the delegated viewport below
    // writes into it from onGloballyPositioned, so the list content reads the latest bounds.
    val viewportState = remember { mutableStateOf<Rect?>(null) }
    var viewport by viewportState
    Column(Modifier.fillMaxSize()) {
        Page(c.servers.isEmpty()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                with(ServersBoxContent(c)) { Content() }
            }
            // The update banner shows only on narrow layouts and only while selfUpdate carries an
            // offer.
            c.p.selfUpdate?.let { selfUpdate ->
                if (!c.wide && selfUpdate.offer != null) {
                    Box(Modifier.fillMaxWidth().padding(start = Dim.page, top = 8.dp, end = Dim.page)) {
                        UpdateBanner(selfUpdate)
                    }
                }
            }
            TaskStrip(c)
            val ptr = rememberPullToRefreshState()
            // Set by a pull; the pull indicator is ended only after c.refresh() returns.
            val pulling = remember { mutableStateOf(false) }
            LaunchedEffect(pulling.value) {
                if (pulling.value) {
                    c.refresh()
                    pulling.value = false
                }
            }
            // weight(1f) gives the list whatever height the Column leaves after the header, banner
            // and strip. clipToBounds keeps scrolled rows and the indicator from drawing over
            // them. The bounds are recorded in root coordinates on every placement.
            Box(
                Modifier.fillMaxWidth().weight(1f).clipToBounds()
                    // remember where the list sits on screen
                    .onGloballyPositioned { viewport = it.boundsInRoot() }
                    .pullToRefresh(pulling.value, ptr) { pulling.value = true }
            ) {
                // ServersListContent returns a composable lambda, and the trailing () invokes it
                // here.
                ScrollbarBox(listState, Modifier.fillMaxSize()) {
                    ServersListContent(c, listState, showFilters, showSearch, roles, hidden, off, noRows, groups, mine, viewportState)()
                }
                // The indicator shows only while a drag is in progress and is hidden whenever
                // c.refreshing is true, whatever started that refresh.
                if (ptr.distanceFraction > 0f && !c.refreshing) {
                    PullToRefreshDefaults.Indicator(
                        ptr,
                        pulling.value,
                        Modifier.align(Alignment.TopCenter),
                        containerColor = Lp.card,
                        color = Lp.cyan
                    )
                }
            }

            // The welcome start appears below the list only when there are no servers, the app is
            // not in member mode and no setup draft is saved.
            if (c.servers.isEmpty() && !c.memberMode && c.settings.setupDraft == null) {
                WelcomeStart(c, Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 14.dp))
            }
        }
    }
    // The sheet is composed outside the Column, so it is not laid out with the page. It appears
    // whenever updateAll.open is true.
    if (c.updateAll.open) UpdateAllSheet(c)
}

@Composable
internal fun FiltersBox(
    controller: Controller,
    roles: List<Role>,
    selected: Set<Role>,
    excluded: Set<Role>,
    compact: Boolean,
    spacious: Boolean,
) {
    // Role chips on the left, an optional search toggle on the right;
    // the search field opens below the row while it is open or holds text.
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The weighted Box is present even when compact is false, so the search toggle
                // stays pinned to the right edge.
                if (compact) KindDropRow(controller, roles)
            }
            if (spacious) {
                Spacer(Modifier.width(6.dp))
                // Closing the search also clears the query. Opening it keeps any existing text.
                TouchIconButton(
                    onClick = {
                        controller.searchOpen = !controller.searchOpen
                        if (!controller.searchOpen) controller.search = ""
                    },
                ) {
                    Icon(
                        if (controller.searchOpen) LpIcons.x else LpIcons.search,
                        if (controller.searchOpen) "Close the search" else "Search servers",
                        tint = if (controller.searchOpen) Lp.cyan else Lp.ink,
                    )
                }
            }
        }
        // The field stays visible while a query exists even if searchOpen is false, so text set
        // elsewhere remains visible and clearable.
        if (spacious && (controller.searchOpen || controller.search.isNotEmpty())) {
            Spacer(Modifier.height(8.dp))
            ServerSearch(controller)
        }
    }
}

@Composable
fun EmptyCard(c: Controller) {
    // The Controller is passed to WelcomeHero, which shows the hero without a custom modifier.
    WelcomeHero(c)
}

@Composable
internal fun WelcomeHero(
    c: Controller,
    modifier: Modifier = Modifier,
) {
    // Welcome card and lines, then the terms row; ticking it records the agreement.
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        WelcomeCard()
        WelcomeLines()
        // The agreement is stored on WelcomeTick, not on the Controller that was passed in.
        ReadTermsRow(onAgree = { WelcomeTick.agreed = true })
    }
}

/**
 * Shares the agree flow of WelcomeAgree, with the action set to opening the installer.
 */
@Composable fun WelcomeStart(c: Controller, modifier: Modifier = Modifier) = WelcomeAgree(c, modifier) { c.installer.open() }

// Handle on the left of a reorderable card: a tap opens a sheet with Move up / Move down;
// the same moves are offered as custom accessibility actions.
@Composable internal fun ReorderHandle(reorder: Reorder) {
    var msheet by remember{mutableStateOf(false)}
    // Accessibility actions are added only for moves that are currently allowed. Each one calls
    // onMove with -1 or +1 and returns true to report that it was handled. A plain tap opens the
    // sheet instead of moving the card.
    Box(Modifier.width(30.dp).height(48.dp).clip(RoundedCornerShape(12.dp)).semantics{contentDescription="Reorder";customActions=mutableListOf<CustomAccessibilityAction>().apply{if(reorder.canUp)add(CustomAccessibilityAction("Move up"){reorder.onMove(-1);true});if(reorder.canDown)add(CustomAccessibilityAction("Move down"){reorder.onMove(1);true})}}.clickable(role=SemanticsRole.Button){msheet=true}, Alignment.Center) {
        Icon(LpIcons.grip, null, Modifier.size(22.dp), Lp.faint)
        // Both moves are always listed in the sheet, and a move that is not allowed appears
        // disabled rather than missing. Dismissing the sheet resets msheet through close.
        if (msheet) OptionsSheet("Move", null, listOf(
            MenuItem(LpIcons.chevronUp, "Move up", enabled=reorder.canUp) { reorder.onMove(-1) },
            MenuItem(LpIcons.chevronDown, "Move down", enabled=reorder.canDown) { reorder.onMove(1) }
        ), close = { msheet = false })
    }
}

// Dot color, label and label color for a server's reach state.
fun reachLook(r: Reach): Triple<Color,String,Color> = when (r) {
    // ONLINE, UNREACHABLE and WAITING_UNLOCK use one colour for both the dot and the label.
    // CHECKING and UNKNOWN pair a faint dot with muted label text. The when has no else, so a new
    // Reach value will not compile until it is mapped here.
    Reach.ONLINE          -> Triple(Lp.green, "Online", Lp.green)
    Reach.UNREACHABLE     -> Triple(Lp.red, "Unreachable", Lp.red)
    Reach.WAITING_UNLOCK  -> Triple(Lp.amber, "Waiting for unlock", Lp.amber)
    Reach.CHECKING        -> Triple(Lp.faint, "Checking…", Lp.muted)
    Reach.UNKNOWN         -> Triple(Lp.faint, "Not checked", Lp.muted)
}

/** A chip showing how reachable a server is: a dot and a caption on the reach colour. */
@Composable
private fun StatusLine(r: Reach) {
    // The first colour fills both the chip and the dot, and the third colours the caption.
    val (bg, txt, fg) = reachLook(r)
    Row(
        Modifier.height(chipHeight).chipFill(bg).padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(bg))
        Spacer(Modifier.width(6.dp))
        OneLine(txt, chipText(12.sp), fg, chipLift(Modifier))
    }
}

/** The "Show" dropdown — pick all servers or a single kind. The "some" entry
 *  only appears while the current filter is a mix of kinds. */
@Composable
fun KindDropRow(c: Controller, roles: List<Role>) {
    // The current value is "all", a role's name or "some", which are the same keys the options
    // below use.
    val current = KindFilter.current(roles, c.hiddenRoles)
    // The "some" entry is added only when the current filter already matches it, so the dropdown
    // can display a mixed state that the user cannot pick directly.
    val options = listOf(PickOption("all", "All servers", LpIcons.Server)) +
        roles.map { PickOption(it.name, KindFilter.label(it), roleIcon(it)) } +
        if (current == "some") listOf(PickOption("some", "Some kinds", LpIcons.List)) else emptyList()
    // Picking "some" does nothing. Any other key replaces hiddenRoles with KindFilter.hiddenFor(k,
    // roles). For example, picking "BACKUP" passes "BACKUP" and the offered roles.
    DropRow(LpIcons.List, "Show:", "Show", options, current,
            onSelect = { k -> if (k != "some") c.hiddenRoles = KindFilter.hiddenFor(k, roles) }, showing = true)
}

/**
 * The when is exhaustive with no else, so each new Role must be given a title here, as it must in
 * roleIcon below.
 */
fun shortTitle(r: Role): String = when (r) {
    Role.ZALVOTIX -> "Portal"
    Role.BACKUP -> "Backup"
    Role.MEMBER -> "Member"
    Role.OTHER -> "Other"
}

/** The icon for a role — the white [portalMark] for the Portal, the backup mark
 *  for backups, and generic icons for the rest. */
fun roleIcon(r: Role): ImageVector = when (r) {
    Role.ZALVOTIX -> portalMark(Color.White)
    Role.BACKUP -> backupMark
    Role.MEMBER -> LpIcons.Users
    Role.OTHER -> LpIcons.Globe
}

/** A chip with an icon and a caption, filled and captioned in the given colour. */
@Composable
private fun MarkChip(label: String, icon: ImageVector, color: Color) {
    Row(
        Modifier.height(chipHeight).chipFill(color)
            .padding(start = 6.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is drawn as an untinted Image, and only the caption takes the chip colour.
        Image(icon, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        OneLine(label, chipText(12.sp), color, chipLift(Modifier))
    }
}

@Composable
private fun ServerSearch(controller: Controller) {
    val shape = Skin.input
    val requester = remember { FocusRequester() }
    // Focus is requested once on entry and only when the query is empty, so reopening with text
    // keeps focus where it was. runCatching absorbs the exception requestFocus throws if the
    // requester is not attached yet.
    LaunchedEffect(Unit) { if (controller.search.isEmpty()) runCatching { requester.requestFocus() } }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(Skin.field)
            .border(1.dp, Skin.fieldEdge, shape)
            .padding(start = 12.dp, end = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            LpIcons.search, null, modifier = Modifier.size(17.dp), tint = Lp.faint,
        )
        Spacer(Modifier.width(8.dp))
        // Typing writes straight into controller.search, which is the same value FiltersBox and
        // ServersScreen read and clear.
        BasicTextField(
            value = controller.search,
            onValueChange = { controller.search = it },
            singleLine = true,
            textStyle = TextStyle(color = Lp.ink, fontSize = 15.sp),
            cursorBrush = SolidColor(Lp.cyan),
            modifier = Modifier
                .weight(1f)
                .focusRequester(requester),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn beneath the inner field only while the query is
                    // empty, so it never overlaps typed text.
                    if (controller.search.isEmpty()) Text(
                        "Search servers", color = Lp.faint, fontSize = 15.sp, softWrap = false, maxLines = 1,
                    )
                    inner()
                }
            },
        )
        // Clear button, shown only while there is a query.
        if (controller.search.isNotEmpty()) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .clickable { controller.search = "" },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    LpIcons.x, "Clear the search", modifier = Modifier.size(15.dp), tint = Lp.muted,
                )
            }
        }
    }
}

@Composable
internal fun MemberDashboardCard(
    c: Controller,
    server: Server,
    link: DashboardLink,
    reorder: Reorder,
) {
    // Two-part card: the body is a tile that opens the dashboard, a trailing button
    // is the round server icon that opens the server: your apps and account.
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ReorderHandle(reorder)
            // The body row takes the remaining width, and tapping anywhere on it opens the
            // dashboard link on this server.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClickLabel = "Open ${link.name}",
                        role = androidx.compose.ui.semantics.Role.Button,
                    ) { c.pair.openDashboard(server, link) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerAppIcon(server.id, "dashy", size = 40.dp) {
                    DashboardIconContent(link)
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    // The title may take two lines before it is cut with an ellipsis, while the
                    // "On" line stays on a single line.
                    Text(
                        text = link.name,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(titleGap))
                    OneLine("On ${server.name}", MaterialTheme.typography.bodySmall)
                }
                // The first chip, on the same row as the title, once the chips are
                // ready; a green chip is never shown.
                if (c.chipsReady(server)) {
                    // Only the first chip computed for the narrow layout is considered. A green
                    // first chip is dropped instead of being replaced by the next one.
                    val chip = RowChips.of(c, server, wide = false).firstOrNull()
                        ?.takeIf { it.tint != Lp.green }
                    if (chip != null) {
                        Spacer(Modifier.width(6.dp))
                        MetaChip(chip.text, null, tint = chip.tint)
                    }
                }
                Spacer(Modifier.width(6.dp))
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.cyan)
            }
            Spacer(Modifier.width(4.dp))
            // The trailing 44dp target selects the server by id, separate from the body's
            // dashboard action.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClickLabel = "${server.name}: your apps and account",
                        role = androidx.compose.ui.semantics.Role.Button,
                    ) { c.select(server.id) }
                    .semantics { contentDescription = "${server.name}: your apps and account" },
                contentAlignment = Alignment.Center,
            ) { ServerIconDot(c, server, size = 30.dp) }
        }
    }
}

/** The server's icon with a colour-coded state dot overlaid at the corner. */
@Composable
fun ServerIconDot(controller: Controller, server: Server, size: Dp) {
    // While firstRun holds the server, the dot shows CHECKING whatever is stored. A server with no
    // reach entry shows UNKNOWN.
    val reach = if (controller.firstRun.holding(server)) Reach.CHECKING
        else (controller.reach[server.id] ?: Reach.UNKNOWN)
    val (dot, label, _) = reachLook(reach)
    // The dot grows in steps with the icon size: 52dp and up gives 16dp, 44dp to just under 52dp
    // gives 14dp, and anything smaller gives 12dp. For example, the 30dp icon in
    // MemberDashboardCard gets a 12dp dot.
    val d = if (size >= 52.dp) 16.dp else if (size >= 44.dp) 14.dp else 12.dp
    Box {
        ServerIcon(server, size)
        // Clear the dot out of the avatar with the container colour.
        Box(
            Modifier.align(Alignment.TopStart).offset((-3).dp, (-3).dp)
                .size(d).clip(CircleShape).background(Lp.night).padding(2.dp)
                .clip(CircleShape).background(dot)
                .semantics { contentDescription = label },
        )
    }
}

/** A header button holding an icon glyph — an own-coloured card with an optional pop-out badge. */
@Composable
fun HeaderBox(
    label: String,
    onClick: () -> Unit,
    badge: (@Composable (Modifier) -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Box {
        // The badge is aligned to the top end of the wrapping Box, which sizes itself to this 44dp
        // box, and the 6dp offset pushes it out past the corner.
        Box(
            Modifier.size(44.dp).iconBoxFill(Lp.cyan, shape).focusRing(shape).clickable(onClickLabel = label, role = SemanticsRole.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) { icon() }
        // The badge receives the placement modifier and must apply it to appear at the corner.
        badge?.invoke(Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp))
    }
}

/** Badge shape with 5 dp rounded corners. */
internal fun goBadgeShape() = RoundedCornerShape(5.dp)

@Composable
fun CountBadge(count: Int, color: Color, modifier: Modifier = Modifier) {
    // Counts above 9 show as "9+" so the text fits the 18dp circle. Other values, including zero,
    // are printed as they are.
    Box(
        modifier
            .size(18.dp)
            .clip(CircleShape)
            .background(color),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            if (count > 9) "9+" else count.toString(),
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            style = centred(11.sp),
            softWrap = false,
            maxLines = 1,
        )
    }
}

/** "Update all" in the Servers header. Each machine counts at most once,
 *  never once per product. */
@Composable
fun UpdatesButton(c: Controller) {
    var count = 0
    // Each server adds at most one. Example: servers with 3, 1 and 0 waiting updates give a count
    // of 2.
    for (server in c.servers) count += NeedsCount.updatesWaiting(c, server).coerceAtMost(1)
    // With a count of zero no button is composed at all, so it leaves the header entirely.
    if (count == 0) return
    HeaderBox(
        onClick = { c.updateAll.show() },
        label = "Updates, $count waiting",
        badge = { m -> CountBadge(count, Lp.amber, m) },
    ) { UpdateAll() }
}

/** The update mark in the header box. */
@Composable
private fun UpdateAll() {
    Icon(LpIcons.update, null, Modifier.size(20.dp), Lp.muted)
}

/** A dashboard's own mark, drawn when its app icon has none. */
@Composable
private fun DashboardIconContent(link: DashboardLink) {
    Icon(LpIcons.grid, link.name, Modifier.size(22.dp), Lp.cyan)
}

/** Who hosts the server, and how that is known. */
@Composable
private fun hostedProductEntry(hosted: HostedBy) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The logo is keyed by the company id, or by its name when the id is null. Without a
        // company, a home badge is shown instead.
        if (hosted.company != null) ProviderLogo(hosted.company.id ?: hosted.company.name, 36.dp)
        else IconBadge(LpIcons.home, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneLine(hosted.title, MaterialTheme.typography.bodyLarge)
            OneLine(hosted.line, MaterialTheme.typography.bodySmall)
        }
    }
}

/** One product on the server: its name and what it runs; ZalvoTix with a way to open its panel. */
@Composable
private fun productEntry(info: ProductInfo, close: () -> Unit, c: Controller, s: Server) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Backup products get the backup mark, and every other product gets the grid icon.
        IconBadge(if (info.product == Product.BACKUP) backupMark else LpIcons.grid, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            OneLine(info.product.title, MaterialTheme.typography.bodyLarge)
            OneLine(info.line(), MaterialTheme.typography.bodySmall)
        }
        // Open appears only for ZALVOTIX on a server with a non-blank webUrl. It closes the sheet
        // first, then opens the panel.
        if (info.product == Product.ZALVOTIX && !s.webUrl.isNullOrBlank()) {
            PillButton("Open", LpIcons.external, { close(); c.openLpc(s) }, Modifier, PillStyle.PRIMARY, compact = true)
        }
    }
}

/** The products on a server, and what hosts it. */
@Composable
fun ProductsSheet(c: Controller, s: Server, close: () -> Unit) {
    val products = ServerProducts.productsOf(c, s)
    val hosted = hostedBy(c, s)
    LpSheet(
        title = s.name,
        subtitle = "What runs on it, and where it lives",
        onClose = close,
        lead = { ServerIcon(s, size = 36.dp, controller = c) },
    ) {
        // isFirst goes to the hosted entry when there is one, and otherwise to the first product,
        // so exactly one box is marked first whenever either exists.
        if (hosted != null) EntryBox(isFirst = true) { hostedProductEntry(hosted) }
        products.forEachIndexed { i, info ->
            EntryBox(isFirst = i == 0 && hosted == null) { productEntry(info, close, c, s) }
        }
        // The fallback line shows only when there is neither a product nor a hosting entry.
        if (products.isEmpty() && hosted == null) {
            Fact("Nothing is known to run here yet.", LpIcons.infoCircle)
        }
    }
}
