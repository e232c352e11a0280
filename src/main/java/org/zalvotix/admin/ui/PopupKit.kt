package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** True on the content rendered inside [PopupBody]. */
val LocalInPopup = compositionLocalOf { false }

/**
 * Split popup text into its individual facts, one per sentence, with the trailing period
 * removed. We split only where a new sentence starts with a capital, a quote or an open
 * parenthesis, so decimals ("1.9") and dotted names stay intact.
 */
fun factParts(text: String): List<String> =
    text.split(Regex("(?<=[.!?])\\s+(?=[A-Z\"“(])"))
        .map { it.trim().removeSuffix(".") }
        .filter { it.isNotBlank() }

/**
 * Pick a glyph for a fact from its wording, so each line of a popup carries its own
 * icon. Keywords are checked in order, first match wins, since one sentence can hit several.
 */
fun factIcon(text: String): ImageVector {
    // Matching is by plain substring on lowercased text, so "key" also hits "keyboard" and "type"
    // hits "typed". Branch order decides ties: "Log in again later" gets the clock, since "later"
    // is checked before "log in".
    val t = text.lowercase()
    return when {
        t.containsAny("offline", "minute", "wait", "takes ", "later", "until", "once",
            "seconds", "hours", "days") -> LpIcons.clock
        t.containsAny("password", "locked", "unlock", "encrypt", "passphrase") -> LpIcons.lock
        t.containsAny("key", "login", "log in", "sign in", "token") -> LpIcons.key
        t.containsAny("vault", "private", "never", "not kept", "safe", "secret") -> LpIcons.shield
        t.containsAny("delete", "remove", "erase", "wipe") -> LpIcons.trash
        t.containsAny("restart", "reboot", "again", "refresh", "replace",
            "update", "sync") -> LpIcons.refresh
        // The trailing space in "off " keeps "offer" out, but a fact ending in "off" does not
        // match, because factParts strips the final period and leaves no space after it.
        t.containsAny("stop", "turn off", "shut", "power", "off ") -> LpIcons.power
        t.containsAny("check", "tick", "done", "saved", "works", "nothing is", "no longer",
            "stays as", "not touched") -> LpIcons.check
        t.containsAny("backup", "copy", "copies") -> LpIcons.copy
        t.containsAny("type", "paste", "enter", "choose", "pick", "tap", "press") -> LpIcons.edit
        t.containsAny("device", "phone", "computer") -> LpIcons.phone
        t.containsAny("server") -> LpIcons.server
        // factParts removes only a trailing period, so "!" survives and reaches this branch, but
        // only when no earlier keyword matched.
        t.containsAny("!", "careful", "warning", "can't", "cannot", "won't") -> LpIcons.warn
        else -> LpIcons.infoCircle
    }
}

/**
 * Case-sensitive, so callers pass lowercased text.
 */
private fun String.containsAny(vararg needles: String) = needles.any { this.contains(it) }

/**
 * A single popup fact: cyan icon + wrapping text on one row, on an inset glass pane.
 * A [color] renders it as a note line instead.
 */
@Composable
fun Fact(
    text: String,
    icon: ImageVector = factIcon(text),
    color: Color? = null,
) {
    // A coloured fact is a note line, so popup warnings and tips look alike.
    if (color != null) {
        // The early return means a coloured fact never gets the glass row below.
        NoteLine(text, color, icon)
        return
    }
    Row(
        Modifier.fillMaxWidth().insetGlass().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Lp.cyan, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        CompositionLocalProvider(LocalInEntry provides true) {
            // Weight lets the text wrap beside the icon.
            Text(
                text,
                color = Lp.ink,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * A popup's explanation: each sentence of [text] on its own row, so they read as
 * separate facts rather than one run-on stack. A [color] turns every fact into a
 * note line. [icon] pins one glyph instead of auto-picking per sentence, and [first]
 * colors only the opening fact (with a warning icon unless [icon] is given).
 */
@Composable
fun Facts(
    text: String,
    icon: ImageVector? = null,
    color: Color? = null,
    first: Color? = null,
) {
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // Blank text yields no rows. "Takes 1.9 s. Then restart." gives two rows, "Takes 1.9 s"
        // and "Then restart".
        factParts(text).forEachIndexed { i, part ->
            val c = if (i == 0 && first != null) first else color
            // A pinned icon wins even over the warning glyph for a coloured first fact.
            Fact(part, icon ?: (if (i == 0 && first != null) LpIcons.warn else factIcon(part)), c)
        }
    }
}

/**
 * The body column every popup uses: Start-aligned, spaced by [Spacing.rowGap].
 * Also marks its content as popup content ([LocalInPopup]).
 */
@Composable
fun PopupBody(content: @Composable () -> Unit) {
    // Provided outside the Column, so everything in content reads LocalInPopup as true.
    CompositionLocalProvider(LocalInPopup provides true) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}
