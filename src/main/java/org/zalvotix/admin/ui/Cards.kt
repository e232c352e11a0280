package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect

/**
 * A card's head: an icon badge, the [title] (under a small [eyebrow] when set) and its
 * [subtitle], with [trailing], [headExtras], [actions], [action], [rightContent] and [extras]
 * laid out beside it by [CardTitleMeasurePolicy]; [LearnMore] (or [infoContent]) puts an (i)
 * that opens it. [label]/[text] are other names for the title, [sub]/[description]/[meta]/
 * [value]/[body]/[detail] for the subtitle (the [server]'s name when there is none), and
 * [trail] for [rightContent].
 */
@Composable
fun CardTitle(
    icon: ImageVector?,
    title: String = "",
    subtitle: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    sub: String? = subtitle,
    description: String? = sub,
    eyebrow: String? = null,
    headExtras: (@Composable () -> Unit)? = null,
    actions: (@Composable () -> Unit)? = null,
    LearnMore: (@Composable ColumnScope.() -> Unit)? = null,
    modifier: Modifier = Modifier,
    label: String = title,
    text: String = label,
    meta: String? = description,
    value: String? = meta,
    body: String? = value,
    detail: String? = body,
    server: Server? = null,
    action: (@Composable () -> Unit)? = null,
    rightContent: (@Composable () -> Unit)? = null,
    trail: (@Composable () -> Unit)? = rightContent,
    infoContent: (@Composable ColumnScope.() -> Unit)? = LearnMore,
    extras: (@Composable () -> Unit)? = null,
) {
    Layout(
        modifier = modifier,
        content = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    IconBadge(icon, Lp.cyan, 40.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Column {
                    if (!eyebrow.isNullOrBlank()) Text(eyebrow.uppercase(), color = Lp.faint, style = MaterialTheme.typography.labelSmall)
                    if (text.isNotBlank()) Text(text, color = Lp.strong,
                        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                    val line = detail ?: server?.name
                    if (!line.isNullOrBlank()) Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (infoContent != null) Box(Modifier.layoutId("lp-info")) { LearnMoreButton(text, infoContent) }
            listOfNotNull(trailing, headExtras, actions, action, trail, extras).forEach { Box { it() } }
        },
        measurePolicy = CardTitleMeasurePolicy,
    )
}

/** The (i) of a [CardTitle]: opens a dialog showing [content]. */
@Composable
private fun LearnMoreButton(title: String, content: @Composable ColumnScope.() -> Unit) {
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }, 36.dp) { Icon(LpIcons.infoCircle, "Learn more", tint = Lp.faint) }
    if (open) LpDialog(title, onDismiss = { open = false }, actions = null, content = content)
}

/**
 * A page's card: a [CardTitle] with an icon in [tint] and the [content] under it. [info] puts
 * an (i) on the head and [action] sits at its end; [iconTone]/[tagColor], [body]/[badge] and
 * [help] are other names for the tint, the subtitle and [info].
 */
@Composable
fun PageCard(
    icon: ImageVector?,
    title: String,
    subtitle: String? = null,
    tint: Color = Lp.cyan,
    info: String? = null,
    iconTone: Color = tint,
    tagColor: Color = iconTone,
    body: String? = subtitle,
    badge: String? = body,
    help: String? = info,
    action: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (icon != null) {
                IconBadge(icon, tagColor, 40.dp)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                if (!badge.isNullOrBlank()) Text(badge, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            action?.invoke()
            if (!help.isNullOrBlank()) InfoButton(title, help)
        }
        VSpace(12)
        content()
    }
}

/** A quieter well inside a card. */
@Composable
fun InsetPanel(content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().insetGlass().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

/** A block of a page, [danger] giving it a red edge and [topPad] air above it. */
@Composable
fun PageBlock(danger: Boolean = false, topPad: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(top = if (topPad) 16.dp else 0.dp)
            .then(if (danger) Modifier.chipFill(Lp.red, Skin.panel).padding(14.dp) else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}

/** A section's head on a page: an icon badge, a [title] and a faint [sub] line. */
@Composable
fun SectionHeader(icon: ImageVector, title: String, sub: String? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
            if (!sub.isNullOrBlank()) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A screen's top bar: a back button, the [title] with a [subtitle] under it, an [icon] and
 * [actions] at the end, and [content] under the bar. [meta]/[eyebrow], [backIcon]/[accent]/
 * [use], [badge], [back] and [right] are other names screens give the subtitle, the icon, the
 * [server], [onBack] and [actions].
 */
@Composable
fun Header(
    title: String,
    subtitle: String? = null,
    onBack: () -> Unit = {},
    icon: ImageVector? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    server: Server? = null,
    meta: String? = subtitle,
    eyebrow: String? = meta,
    backIcon: ImageVector? = icon,
    accent: ImageVector? = backIcon,
    use: ImageVector? = accent,
    badge: Server? = server,
    back: () -> Unit = onBack,
    right: (@Composable RowScope.() -> Unit)? = actions,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TouchIconButton(back) { Icon(LpIcons.arrowLeft, "Back", tint = Lp.ink) }
            if (use != null) {
                IconBadge(use, Lp.cyan, 36.dp)
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                val line = eyebrow ?: badge?.name
                if (!line.isNullOrBlank()) Text(line, color = Lp.faint, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            if (right != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = right)
        }
        if (content != null) Column(Modifier.padding(top = 6.dp), content = content)
    }
}

/**
 * The head of a page: a big tile in [tone] (or the caller's [art]), a [title] and a [sub] line,
 * [centered] when the page is. [blurb] is another name for [sub].
 */
@Composable
fun PageHero(
    icon: ImageVector?,
    title: String,
    sub: String? = null,
    tone: TileTone = TileTone.BLUE,
    centered: Boolean = false,
    blurb: String? = sub,
    art: (@Composable () -> Unit)? = null,
) {
    PageHero(icon, title, sub, tone.toneTint(), centered, blurb, art)
}

/** [PageHero] with its tile washed in the colour [tone]. */
@Composable
fun PageHero(
    icon: ImageVector?,
    title: String,
    sub: String? = null,
    tone: Color,
    centered: Boolean = false,
    blurb: String? = sub,
    art: (@Composable () -> Unit)? = null,
) {
    val align = if (centered) Alignment.CenterHorizontally else Alignment.Start
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), horizontalAlignment = align) {
        when {
            art != null -> art()
            icon != null -> IconBadge(icon, tone, 56.dp)
        }
        VSpace(12)
        Text(title, color = Lp.strong, textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            style = MaterialTheme.typography.headlineSmall.copy(fontWeight = FontWeight.SemiBold))
        if (!blurb.isNullOrBlank()) {
            VSpace(6)
            Text(blurb, color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
                textAlign = if (centered) TextAlign.Center else TextAlign.Start)
        }
    }
}

/**
 * A topic tile: [art] (no taller than [artHeight]) over an icon or [logo], [title] and
 * [subtitle], a [tag], a [signal] line in [signalColor], small [badges] or a [badge], and a
 * [tone] wash. Tapping runs [onClick] (or [onOpen]); with neither, a tile with a [body],
 * [info] or [privacy] note, or [content], opens them in a dialog. [goNext] shows an arrow.
 * Screens name the art [topicSlug], the body [topicTitle], the size [artSize] and the
 * content [extra]/[steps].
 */
@Composable
fun TopicBlock(
    title: String,
    subtitle: String = "",
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    art: ImageVector? = null,
    info: String? = null,
    badges: List<Pair<String, Color>> = emptyList(),
    tone: TileTone = TileTone.BLUE,
    topicTitle: String? = info,
    body: String? = topicTitle,
    onOpen: (() -> Unit)? = onClick,
    goNext: Boolean = onOpen != null,
    topicSlug: ImageVector? = art,
    artSize: Dp = 140.dp,
    artHeight: Dp = artSize,
    logo: (@Composable () -> Unit)? = null,
    badge: (@Composable () -> Unit)? = null,
    tag: String? = null,
    signal: String? = null,
    signalColor: Color = Lp.muted,
    privacy: String? = null,
    steps: (@Composable ColumnScope.() -> Unit)? = null,
    extra: (@Composable ColumnScope.() -> Unit)? = steps,
    content: (@Composable ColumnScope.() -> Unit)? = extra,
) {
    var open by remember { mutableStateOf(false) }
    val tap = onOpen ?: if (body != null || privacy != null || content != null) ({ open = true }) else null
    Column(
        modifier.fillMaxWidth().glass(Skin.card)
            .then(if (tap != null) Modifier.clickable(role = Role.Button, onClick = tap) else Modifier)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (topicSlug != null) {
            Icon(topicSlug, null, tint = Color.Unspecified, modifier = Modifier.fillMaxWidth().heightIn(max = artHeight))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            when {
                logo != null -> logo()
                icon != null -> IconBadge(icon, tone.toneTint(), 32.dp)
            }
            if (logo != null || icon != null) Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold))
                if (subtitle.isNotBlank()) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                if (!signal.isNullOrBlank()) Text(signal, color = signalColor, style = MaterialTheme.typography.labelSmall)
            }
            if (!tag.isNullOrBlank()) Tag(tag)
            badge?.invoke()
            if (goNext) Icon(LpIcons.chevronRight, null, tint = Lp.faint, modifier = Modifier.size(18.dp))
        }
        if (badges.isNotEmpty()) ChipRow { badges.forEach { (word, tint) -> Tag(word, tint) } }
    }
    if (open) LpDialog(title, onDismiss = { open = false }, actions = null) {
        if (!body.isNullOrBlank()) Text(body, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        if (!privacy.isNullOrBlank()) {
            VSpace(8)
            NoteLine(privacy, Lp.muted, LpIcons.lock)
        }
        if (content != null) {
            VSpace(8)
            content()
        }
    }
}

/** A topic tile for a few words: [icon] in [tone], [title] and [body]. */
@Composable
fun TopicBlock(icon: ImageVector, title: String, body: String, tone: TileTone = TileTone.BLUE) {
    TopicBlock(title, body, icon, tone = tone)
}

/** Topic tiles under an optional [title], two to a row. */
@Composable
fun TopicGroup(title: String?, blocks: List<@Composable (Modifier) -> Unit>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (!title.isNullOrBlank()) Text(title, color = Lp.muted, style = MaterialTheme.typography.labelLarge)
        blocks.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                pair.forEach { it(Modifier.weight(1f)) }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A round tile in [tone] holding [icon]. */
@Composable
fun TileIcon(icon: ImageVector, tone: TileTone) {
    Box(Modifier.size(40.dp).clip(CircleShape).iconBoxFill(tone.toneTint(), CircleShape), contentAlignment = Alignment.Center) {
        Icon(icon, null, tint = chipInk(tone.toneTint(), Look.palette), modifier = Modifier.size(20.dp))
    }
}

/** True inside an [EntryBox]: rows that wrap themselves in one when alone skip it there. */
val LocalInEntry = compositionLocalOf { false }

/**
 * One entry of a list in a card: a quiet well, lit when [selected], holding [content].
 * [padded] false drops its inner padding; [enabled] false dims it. Screens give the same flag
 * other names: [first], [highlighted], [header], [highlight], [picked], [isFirst], [focused],
 * [emphasized], [emphasis], [accent] and [top] for the lit state; [pad], [compact], [tight],
 * [thin] and [dense] for the padding; [disabled]; and [lambda] for the content. [divider]
 * ([devider], [underline], [seam]), [lastRow], [framed] and [interactive] are taken and
 * change nothing, since every entry already has its own edge.
 */
@Composable
fun EntryBox(
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    padded: Boolean = true,
    first: Boolean = selected,
    highlighted: Boolean = first,
    header: Boolean = highlighted,
    highlight: Boolean = header,
    picked: Boolean = highlight,
    isFirst: Boolean = picked,
    focused: Boolean = isFirst,
    emphasized: Boolean = focused,
    emphasis: Boolean = emphasized,
    accent: Boolean = emphasis,
    top: Boolean = accent,
    pad: Boolean = padded,
    compact: Boolean = !pad,
    tight: Boolean = compact,
    thin: Boolean = tight,
    dense: Boolean = thin,
    enabled: Boolean = true,
    disabled: Boolean = !enabled,
    divider: Boolean = false,
    devider: Boolean = divider,
    underline: Boolean = devider,
    seam: Boolean = underline,
    lastRow: Boolean = false,
    framed: Boolean = true,
    interactive: Boolean = false,
    lambda: (@Composable ColumnScope.() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = lambda,
) {
    Column(
        modifier.fillMaxWidth().darkBox(top)
            .then(if (disabled) Modifier.alpha(0.6f) else Modifier)
            .padding(if (dense) 0.dp else 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) { CompositionLocalProvider(LocalInEntry provides true) { content?.invoke(this) } }
}

/**
 * A page's frame below the window's own bars: a full-size column for the page's header and body.
 * [empty] says the page has nothing listed yet; its content then sits in the middle.
 */
@Composable
fun Page(empty: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = if (empty) Arrangement.Center else Arrangement.Top,
        content = content,
    )
}

/** What a page is for, in one card: [icon] and the [text]. The text is also listed in [PageInfo]
 *  while the card is shown. */
@Composable
fun IntroCard(icon: ImageVector, text: String) {
    DisposableEffect(text) {
        PageInfo.add(text)
        IntroCardDisposable(text)
    }
    Row(Modifier.fillMaxWidth().insetGlass().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(icon, Lp.cyan, 36.dp)
        Spacer(Modifier.width(12.dp))
        Text(text, Modifier.weight(1f), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A card that leads elsewhere: [icon], [title] over [subtitle], and a chevron; the whole card
 *  is the button. */
@Composable
fun NavCard(icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().glass().clickable(role = Role.Button, onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(icon, Lp.cyan, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(8.dp))
        Icon(LpIcons.chevronRight, null, Modifier.size(20.dp), Lp.faint)
    }
}
