/*
 * Renders an update card from the state of an UpdateWatcher, and renders nothing while the watcher
 * has no offer. The watcher's error, progress and ready flags choose one status line, with errors
 * taking priority. Below 480dp of width the icon badge is dropped and the title is split over two
 * lines. The action button calls update with a coroutine scope tied to this composition, and the
 * close button calls hide only while no work is running.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.update.UpdateWatcher

/**
 * Inline update notice: a download / install action right on the card, a
 * progress line while working, and the error text when something goes wrong.
 * Shows nothing while there is no offer.
 */
@Composable
fun UpdateBanner(watcher: UpdateWatcher, modifier: Modifier = Modifier) {
    // This returns before the scope or any remembered lambda is created, so without an offer the
    // card takes no space.
    val offer = watcher.offer ?: return
    val scope = rememberCoroutineScope()
    val line: String? = when {
        watcher.error != null -> watcher.error
        // A progress of 0.456 gives "Downloading 45%" because toInt truncates, while exactly 0 or
        // 1 falls outside the range and shows no line.
        watcher.working && watcher.progress in 0.01f..0.99f ->
            "Downloading ${(watcher.progress * 100).toInt()}%"
        !watcher.working && watcher.ready -> "Downloaded and ready to install"
        else -> null
    }
    BoxWithConstraints(modifier.fillMaxWidth()) {
        // The check reads the width this box was given, not the window's width.
        val narrow = maxWidth < 480.dp
        Row(
            Modifier.fillMaxWidth().iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
                .padding(start = 12.dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (!narrow) {
                IconBadge(LpIcons.download, Lp.green, size = 30.dp)
                Spacer(Modifier.width(12.dp))
            }
            // With weight 1 the text takes all leftover width, so the button and close icon stay
            // at the right edge.
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                val st = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold)
                if (narrow) {
                    // Narrow window: same design, plain stacked text.
                    Text("Update ready", style = st, color = Lp.ink, maxLines = 1)
                    Text("Version ${offer.version}", style = st, color = Lp.ink, maxLines = 1)
                } else {
                    // Wide window: one line.
                    Text("Update ready · Version ${offer.version}", style = st, color = Lp.ink, maxLines = 1)
                }
                if (line != null) {
                    Text(line, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 3)
                }
            }
            Spacer(Modifier.width(8.dp))
            // Both labels trigger the same update callback, and only the wording changes once the
            // watcher reports ready.
            val actionLabel = if (watcher.ready) "Install" else "Update"
            // Keying on watcher and scope keeps one lambda instance across recompositions, so the
            // button is not handed a new callback each frame.
            val onUpdate = remember(watcher, scope) { { watcher.update(scope) } }
            PillButton(actionLabel, LpIcons.download, onUpdate, Modifier, PillStyle.POSITIVE, fill = true,
                busy = watcher.working, busyLabel = "Updating…")
            if (!watcher.working) {
                val onDismiss = remember(watcher) { { watcher.hide() } }
                TouchIconButton(onDismiss) {
                    Icon(Icons.Outlined.Close, "Dismiss", tint = Lp.muted)
                }
            } else {
                // While busy, this spacer replaces the close button so the busy pill still has a
                // gap before the card's edge.
                Spacer(Modifier.width(8.dp))
            }
        }
    }
}
