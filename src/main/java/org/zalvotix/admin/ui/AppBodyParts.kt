package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.update.UpdateWatcher

// The parts that the app shell (AppBodyContent, AppBodyBoxContent) starts and draws.

/** Starts the app's own update check, repeated while [scope] lives; a watcher runs one loop. */
fun runSelfUpdate(watcher: UpdateWatcher, scope: CoroutineScope) = watcher.start(scope)

/** Coming back to the window checks for an update, unless one was checked lately. */
fun watchWindowFocus(focused: Boolean, watcher: UpdateWatcher, scope: CoroutineScope) {
    if (focused) watcher.resumed(scope)
}

/** The update offer across the top of a wide window; a narrow one shows it over the server list. */
@Composable
fun BoxWithConstraintsScope.UpdateOffer(watcher: UpdateWatcher) {
    if (maxWidth >= WideBreakpoint) UpdateBanner(watcher, Modifier.padding(horizontal = Dim.page, vertical = 8.dp))
}

/**
 * Times the first frames after the start: when they come slower than ten a second, the graphics
 * count as slow, which is Calm Mode unless a portal style was chosen.
 */
suspend fun startupWatch() {
    val first = withFrameNanos { it }
    var last = first
    repeat(STARTUP_FRAMES) { last = withFrameNanos { it } }
    if (last - first > STARTUP_FRAMES * SLOW_FRAME_NS) GraphicsSpeed.slow = true
}

private const val STARTUP_FRAMES = 30
private const val SLOW_FRAME_NS = 100_000_000L

/** Gives the screen the keyboard focus after a screen change; a failed request is ignored. */
fun focusRequestOnScreen(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}

/** Two fingers pinch or spread the app's zoom; one finger is left to the screens. */
suspend fun PointerInputScope.zoomGestures(controller: Controller) = awaitEachGesture {
    awaitFirstDown(requireUnconsumed = false)
    val from = controller.settings.uiScale
    var zoom = 1f
    do {
        val event = awaitPointerEvent()
        if (event.changes.count { it.pressed } >= 2) {
            zoom *= event.calculateZoom()
            controller.setZoom(from * zoom)
            event.changes.forEach { it.consume() }
        }
    } while (event.changes.any { it.pressed })
}

/** Page Up, Page Down, Home and End scroll the shown pane, from anywhere in the app. */
fun handleKeyEvent(scope: CoroutineScope, ev: KeyEvent): Boolean =
    ev.type == KeyEventType.KeyDown && PaneScroll.key(ev.key, scope)

/** The open web tabs are written down on every change, to come back at the next start. */
suspend fun wideTabSync(controller: Controller) = SavedTabsWatcher(controller).run()
suspend fun narrowTabSync(controller: Controller) = TabsRememberWatcher(controller).run()

/** The tabs written down last time are opened again, once a run. */
suspend fun wideTabLoad(controller: Controller) = RestoreTabs(controller).run()
suspend fun narrowTabLoad(controller: Controller) = RestoreTabs(controller).run()

/** The notice line: the outcome of the last action, red when it failed; a tap dismisses it. */
@Composable
fun AppSnackbar(text: String, error: Boolean, onDismiss: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        Modifier.padding(Dim.page).widthIn(max = 560.dp)
            .background(Lp.cardHighlight, shape).border(1.dp, if (error) Lp.red else Lp.cardBorder, shape)
            .clickable(onClickLabel = "Dismiss", onClick = onDismiss)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Text(text, color = if (error) Lp.red else Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
