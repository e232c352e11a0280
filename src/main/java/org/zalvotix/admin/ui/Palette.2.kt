package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.OpenOverlays
import org.zalvotix.admin.model.Server

/**
 * The portal gradient for a palette. The palette's own portal stops and backgrounds are used
 * where it has them; otherwise they are derived from the accent hue. The user's prefs may
 * override the colours ("custom") and the blend mode.
 */
fun portalSpec(p: Palette, pr: PortalPrefs): PortalSpec {
    var a: Color
    var b: Color
    var mode: Float
    val bg0: Color
    val bg1: Color
    if (p.portalA != null) {
        a = p.portalA
        b = p.portalB ?: p.portalA
        mode = p.portalMode
        bg0 = p.portalBg0 ?: p.bg1
        bg1 = p.portalBg1 ?: p.bg2
    } else {
        val hue = Palette.hueOf(p.accent)
        a = p.accent
        // Second stop is the accent's hue turned 40°, e.g. 200 becomes 240.
        b = Palette.hsl(hue + 40f, 0.85f, 0.68f)
        bg0 = Palette.hsl(hue, 0.7f, 0.165f)
        bg1 = Palette.hsl(hue, 0.68f, 0.29f)
        mode = 1f
    }
    if (pr.colors == "custom") {
        Palette.parseHex(pr.color1)?.let { a = it }
        // without a second colour, pair the first with a brighter neighbouring hue
        b = Palette.parseHex(pr.color2) ?: Palette.hsl(Palette.hueOf(a) + 40f, 0.85f, 0.68f)
    }
    // Any other blend value keeps the mode chosen above.
    when (pr.blend) {
        "radial" -> mode = 1f
        "single" -> mode = 0f
        "drift" -> mode = 4f
    }
    return PortalSpec(a, b, mode, pr.speed, bg0, bg1)
}

/**
 * Per-server themes: wraps [content] in the palette derived from the server's paired theme.
 * Users choose whether server colours apply at all (Settings.serverColours); "app" keeps the
 * app's own look. With [page] set the palette is published as the page palette and released
 * when it leaves composition.
 */
@Composable
fun ServerLook(c: Controller, s: Server, page: Boolean = false, content: @Composable () -> Unit) {
    val theme = s.paired?.theme
    val themed = remember(theme) { Palette.forServer(theme) }
    val p = if (c.settings.serverColours == "app") null else themed
    // Assigned even when null, so choosing "app" clears an earlier page palette.
    if (page) Look.page = p
    if (p == null) {
        val prev = Look.scoped
        Look.scoped = null
        content()
        // A nested use restores the outer palette for siblings; a page leaves its own palette (or
        // none) in place.
        if (!page) Look.scoped = prev
        return
    }
    if (page) {
        DisposableEffect(p) { onDispose { Look.release(p) } }
    }
    val prev = Look.scoped
    Look.scoped = p
    content()
    if (!page) Look.scoped = prev
}

/** A [BoxWithConstraints] whose content keeps the palette scoped where it was declared. */
@Composable
fun LookBoxWithConstraints(
    modifier: Modifier = Modifier,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // Captured here because the content lambda is composed later, during layout, after the caller
    // may already have restored Look.scoped.
    val sc = Look.scoped
    BoxWithConstraints(modifier) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

/**
 * A [Dialog] whose content keeps the palette scoped where it was declared; counts as an open
 * overlay while shown.
 */
@Composable
fun LookDialog(
    onDismissRequest: () -> Unit,
    properties: DialogProperties = DialogProperties(),
    content: @Composable () -> Unit,
) {
    // Captured before Dialog, whose content is composed separately and would otherwise see
    // whatever Look.scoped holds at that time.
    val sc = Look.scoped
    // Runs once per entry into composition, so the count stays balanced across recompositions.
    DisposableEffect(Unit) {
        OpenOverlays.count++
        onDispose { OpenOverlays.count-- }
    }
    Dialog(onDismissRequest, properties) {
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}
