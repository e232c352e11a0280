/*
 * Renders the appearance choices: preset palettes, following the first server's theme, a colour of
 * your own, and the portal background settings. Every choice is written back by copying
 * Controller.settings and passing the copy to updateSettings, and each composable reads the
 * current settings to decide which option is marked. themePreset holds a palette id or "server",
 * while a non-null themeAccent overrides it; picking a preset or following the server clears the
 * accent. LookPage wraps PresetGrid for first run, and PortalCard edits the portal fields, also
 * setting portalChosen.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Settings

/** The accent swatches offered for your own colour and for the portal colours. */
private val swatches = listOf(
    "#5fe0ff", "#7c9cff", "#b79bff", "#ff9bd6", "#ff7a9a", "#ffb36b", "#a3e635", "#5eead4",
)

// Choosing a preset drops any colour of your own.
internal fun Controller.pick(p: Palette) =
    updateSettings(settings.copy(themePreset = p.id, themeAccent = null))

/**
 * Stores the literal preset "server" rather than a palette id, and clears the accent so the
 * followed theme is not hidden behind a colour of your own.
 */
private fun Controller.followServer() =
    updateSettings(settings.copy(themePreset = "server", themeAccent = null))

/** One preset as a tile you recognise at a glance. */
@Composable
fun PresetTile(
    p: Palette,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The border keeps a 0.dp transparent stroke when unselected, so the same modifier chain
    // serves both states; the Role.RadioButton role together with the selected semantics lets
    // accessibility services read the tiles as one choice group.
    Column(
        modifier = modifier
            .secondaryFill(RoundedCornerShape(16.dp))
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) Lp.cyan else Color.Transparent,
                RoundedCornerShape(16.dp),
            )
            .focusRing(RoundedCornerShape(16.dp))
            .clickable(role = Role.RadioButton, onClick = onClick)
            .semantics { this.selected = selected }
            .padding(10.dp),
    ) {
        // A miniature of the app itself: the background, a topic card, an accent, a button.
        Box(
            Modifier
                .fillMaxWidth()
                .height(84.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3))),
        ) {
            // a blob of its own accent, the way the real background has
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .size(70.dp)
                    .background(Brush.radialGradient(listOf(p.blob1, Color.Transparent))),
            )
            // a topic card inside
            Column(
                Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth(0.82f)
                    .clip(RoundedCornerShape(9.dp))
                    .background(p.topicBrush)
                    .border(1.dp, p.accent.copy(alpha = 0.5f), RoundedCornerShape(9.dp))
                    .padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The header row of the mock card: an accent icon tile, then a short bar drawn in
                // the palette's ink colour to suggest a title.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // the icon tile, in its accent
                    Box(Modifier.size(13.dp).iconBoxFill(p.accent, RoundedCornerShape(4.dp)))
                    Spacer(Modifier.width(6.dp))
                    // A 34x5 dp rounded bar at 85% ink opacity standing in for a line of text.
                    Box(
                        Modifier
                            .width(34.dp)
                            .height(5.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(p.ink.copy(alpha = 0.85f)),
                    )
                }
                // a button, on the primary gradient
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    // A small pill filled with the palette's primaryBrush, the same brush the mini
                    // Swatch uses for its second dot.
                    Box(
                        Modifier.width(36.dp).height(11.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(p.primaryBrush),
                    )
                    // A 7 dp dot in the palette's second colour beside the button.
                    Box(Modifier.size(7.dp).clip(CircleShape).background(p.second))
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the name whatever width the check icon leaves, and maxLines = 1
            // keeps long names from growing the tile's height.
            Text(p.name, Modifier.weight(1f), color = Lp.ink,
                fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The check icon appears only on the selected tile, so the name shrinks slightly when
            // it is chosen.
            if (selected) Icon(LpIcons.checkCircle, "Chosen",
                Modifier.size(16.dp), tint = Lp.cyan)
        }
    }
}

/** The choice to wear the theme of your first server. */
@Composable
private fun FollowRow(controller: Controller, selected: Boolean) {
    // If Look.followSource is null, or forServer finds no palette for what it returns, server is
    // null.
    val server = Palette.forServer(Look.followSource?.invoke())
    // Falls back to Palette.NIGHT, so the subtitle below then names NIGHT as the current theme.
    val p = server ?: Palette.NIGHT
    Row(
        Modifier
            .fillMaxWidth()
            .secondaryFill(RoundedCornerShape(16.dp))
            .border(
                if (selected) 2.dp else 0.dp,
                if (selected) Lp.cyan else Color.Transparent,
                RoundedCornerShape(16.dp),
            )
            .focusRing(RoundedCornerShape(16.dp))
            .clickable(role = Role.RadioButton, onClick = { controller.followServer() })
            .semantics { this.selected = selected }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The swatch previews the same palette whose name the subtitle shows.
        Swatch(p)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("Follow my server", color = Lp.ink, fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold)
            Text("Wears the theme of your first server (now ${p.name})",
                color = Lp.muted, fontSize = 12.sp)
        }
        if (selected) Icon(LpIcons.checkCircle, "Chosen", Modifier.size(18.dp), tint = Lp.cyan)
    }
}

/** A small round preview of a palette. */
@Composable
fun Swatch(p: Palette, size: Dp = 36.dp) {
    // Draws a circle filled with the palette's three-stop background gradient and a faint
    // 30%-alpha wash outline.
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(p.bg1, p.bg2, p.bg3)))
            .border(1.dp, p.wash.copy(alpha = 0.3f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Two dots centred in the circle: the solid accent and the primary brush.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each dot is 26% of the swatch, so at the default 36 dp it is about 9.4 dp across.
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.accent))
            Box(Modifier.size(size * 0.26f).clip(CircleShape).background(p.primaryBrush))
        }
    }
}

/** The whole set, grouped. */
@Composable
fun PresetGrid(c: Controller) {
    // Read once per composition; every updateSettings that changes settings is expected to
    // recompose this grid with the new value.
    val s = c.settings
    // current is matched against the follow row and each tile's id; for example, a stored preset
    // id that Palette.byId does not know gives null, and then nothing is marked.
    val current = when {
        // a colour of your own is the colour, whatever preset sits under it
        s.themeAccent != null -> "custom"
        // Follow mode is reported only when no accent of your own is set, because the accent check
        // comes first.
        s.themePreset == "server" -> "server"
        else -> Palette.byId(s.themePreset)?.id
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The follow row always comes first, above every group.
        FollowRow(c, current == "server")
        // Groups appear in this fixed order; a preset whose group is none of these three is never
        // shown.
        for (group in listOf("Dark", "Black", "Light")) {
            Text(group, color = Lp.muted, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                modifier = Modifier.padding(top = 4.dp))
            val presets = Palette.presets.filter { it.group == group }
            // Splits each group into rows of two, e.g. five presets give rows of 2, 2 and 1.
            for (row in presets.chunked(2)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    for (p in row) {
                        // weight(1f) splits the row evenly between the tiles, and the tap passes
                        // this palette to pick.
                        PresetTile(p, current == p.id, Modifier.weight(1f)) {
                            c.pick(p)
                        }
                    }
                    // an odd count leaves a hole, which reads as a layout bug
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/** Your own colour: a row of swatches and a hue slider for the rest. */
@Composable
fun OwnColour(c: Controller) {
    // A themeAccent that parseHex cannot read leaves accent null, so the page then behaves as if
    // no colour of your own is set.
    val accent = c.settings.themeAccent?.let { Palette.parseHex(it) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("A colour recolours the buttons, icons, drawings and backgrounds from one accent, " +
            "and keeps white text on buttons readable.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (hex in swatches) {
                // The double bang relies on every entry in swatches being a hex string that
                // parseHex accepts.
                val colour = Palette.parseHex(hex)!!
                // Compares the re-formatted accent with the swatch string exactly, case included,
                // so a saved accent marks a swatch only when Palette.hex reproduces that same
                // text.
                val picked = accent != null && Palette.hex(accent) == hex
                Box(
                    Modifier.size(30.dp).clip(CircleShape).background(colour)
                        .border(if (picked) 3.dp else 1.dp,
                            if (picked) Color.White else Skin.insetEdge, CircleShape)
                        .clickable(role = Role.RadioButton) {
                            // Saves the swatch's hex text as it stands, leaving themePreset
                            // untouched underneath.
                            c.updateSettings(c.settings.copy(themeAccent = hex))
                        }
                        .semantics { this.selected = picked },
                )
            }
        }
        // The slider picks a hue; the colour is saved when the drag ends.
        var hue by remember(accent) {
            // remember is keyed on accent, so the thumb resets whenever the saved accent changes;
            // with no accent it starts at hue 200.
            mutableStateOf(if (accent != null) Palette.hueOf(accent) else 200f)
        }
        // Dragging changes only the local hue; on release the hue becomes a colour with 0.85
        // saturation and 0.68 lightness, turned to hex and saved, which changes accent and
        // re-seeds the remembered hue.
        Slider(
            value = hue, onValueChange = { hue = it },
            onValueChangeFinished = {
                c.updateSettings(
                    c.settings.copy(themeAccent = Palette.hex(Palette.hsl(hue, 0.85f, 0.68f))),
                )
            },
            valueRange = 0f..360f,
            colors = SliderDefaults.colors(
                thumbColor = Lp.cyan,
                activeTrackColor = Lp.cyan,
                inactiveTrackColor = Skin.field,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
        // Shown only while an accent is set. Clearing it restores whichever preset, or follow
        // mode, still sits in themePreset.
        if (accent != null) {
            PillButton("Back to the presets", LpIcons.refresh,
                { c.updateSettings(c.settings.copy(themeAccent = null)) },
                Modifier.fillMaxWidth(), PillStyle.PRIMARY)
        }
    }
}

/** The first-run page for choosing a look. */
@Composable
fun LookPage(c: Controller, onContinue: () -> Unit) {
    // Caps the page at 520 dp wide and centres its content.
    Column(
        Modifier.widthIn(max = 520.dp).fillMaxWidth().padding(horizontal = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(56.dp).iconBoxFill(Lp.cyan, RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(LpIcons.appearance, null, Modifier.size(28.dp), tint = Lp.cyan)
        }
        VSpace(16)
        Text("Choose your look", color = Lp.ink, fontSize = 26.sp,
            fontWeight = FontWeight.Bold)
        VSpace(6)
        Text("Pick the colours you like. The whole app follows.",
            color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        VSpace(20)
        // Tapping a tile or the follow row saves at once, so Continue only has to move on.
        PresetGrid(c)
        VSpace(14)
        Text("You can change this any time in Settings → Appearance.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        VSpace(20)
        // onContinue is the page's only exit and writes no settings itself.
        PrimaryButton("Continue", LpIcons.arrowRight, onContinue)
    }
}

/** The portal settings: whether it shows, its colours, blend and speed. */
@Composable
fun PortalCard(c: Controller) {
    // Every change made through set starts from this snapshot of the settings and adds
    // portalChosen = true. Toggling the switch counts as choosing the portal settings too.
    val s = c.settings
    // Applies a change and marks the portal settings as chosen.
    fun set(f: Settings.() -> Settings) = c.updateSettings(f(s).copy(portalChosen = true))
    // Every control below routes through set, so any edit, the switch included, also stores
    // portalChosen = true.
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                // The subtitle describes the current on/off state; the trailing lambda is empty.
                CardTitle(LpIcons.update, "Portal",
                    if (s.portalShow) "On the welcome and at start-up" else "Off: a plain background") {
                }
            }
            // Turning the portal off keeps the colour, blend and speed values, which reappear when
            // it is turned back on.
            LpSwitch(s.portalShow, { v -> set { copy(portalShow = v) } },
                label = "Show the portal on welcome and launch")
        }
        // The remaining pickers are shown only while the portal is on.
        if (s.portalShow) {
            VSpace(12)
            PickerRow(
                "Colours", "Colours",
                listOf(
                    PickOption("theme", "Follow the theme", LpIcons.appearance),
                    PickOption("custom", "Pick two", LpIcons.sliders),
                ),
                s.portalColors,
            ) { v -> set { copy(portalColors = v) } }
            // The two swatch rows show only for the "custom" mode; the "theme" mode keeps its
            // stored colours but hides them.
            if (s.portalColors == "custom") {
                VSpace(8)
                // Each row writes only its own field, so the first and second colours are chosen
                // independently.
                SwatchRow("First", s.portalColor1) { hx -> set { copy(portalColor1 = hx) } }
                VSpace(6)
                SwatchRow("Second", s.portalColor2) { hx -> set { copy(portalColor2 = hx) } }
            }
            VSpace(8)
            // The empty-string option stands for following the theme's blend.
            PickerRow(
                "Blend", "Blend",
                listOf(
                    PickOption("", "Follow the theme", LpIcons.appearance),
                    PickOption("radial", "Centre to edge", LpIcons.update),
                    PickOption("drift", "Drifting", LpIcons.refresh),
                    PickOption("single", "Single colour", LpIcons.check),
                ),
                s.portalBlend,
            ) { v -> set { copy(portalBlend = v) } }
            // For example, a stored 2.2 is 0.7 from 1.5, 0.8 from 3 and 2.8 from 5, so the Slower
            // option is shown as chosen.
            VSpace(8)
            // the stored speed snaps to the nearest of the three offered
            val speed = listOf(1.5f, 3f, 5f).minByOrNull { abs(it - s.portalSpeed) } ?: 3f
            // Picking writes the exact preset value, so after one choice the stored speed matches
            // an option exactly.
            PickerRow(
                "Speed", "Speed",
                listOf(
                    PickOption(1.5f, "Slower", LpIcons.clock),
                    PickOption(3f, "Normal", LpIcons.update),
                    PickOption(5f, "Faster", LpIcons.bolt),
                ),
                speed,
            ) { f -> set { copy(portalSpeed = f) } }
        }
    }
}

/** A labelled row of colour swatches; the one matching [current] is marked. */
@Composable
private fun SwatchRow(label: String, current: String?, onPick: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 60 dp label width lines up the swatches of the First and Second rows.
        Text(label, Modifier.width(60.dp), color = Lp.ink.copy(alpha = 0.9f), fontSize = 13.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (hex in swatches) {
                // current is nullable, so a null colour marks no swatch; the match ignores case,
                // so "#5FE0FF" marks the first swatch.
                val picked = current.equals(hex, ignoreCase = true)
                // Each tap hands the swatch's lowercase hex to onPick, which here saves it through
                // PortalCard's set.
                Box(
                    Modifier.size(22.dp).clip(CircleShape).background(Palette.parseHex(hex)!!)
                        .border(if (picked) 3.dp else 1.dp,
                            if (picked) Color.White else Skin.insetEdge, CircleShape)
                        .clickable(role = Role.RadioButton) { onPick(hex) }
                        .semantics { this.selected = picked },
                )
            }
        }
    }
}
