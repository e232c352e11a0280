/*
 * Lays out the window body as a top-aligned column: an optional title band, the vault bar when the
 * controller asks for it, self-update handling, and then either the locked vault screen or the
 * main body. Self-update work starts only once the intro stage is NONE and the vault start screen
 * is off. A run is launched keyed to the selfUpdate object, and a focus watcher is relaunched on
 * each focus change. Both share one remembered coroutine scope.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalWindowInfo
import org.zalvotix.admin.app.Controller

@Composable
fun BoxScope.AppBodyContent(
    titleBar: (@Composable () -> Unit)?,
    controller: Controller
) {
    Column(
        modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title band, if any.
        titleBar?.invoke()
        if (controller.vaultBar) {
            VaultBar(controller)
        }
        controller.p.selfUpdate?.let { selfUpdate ->
            if (controller.introStage == Controller.IntroStage.NONE && !controller.vaultStartScreen) {
                // Remembered across recompositions, so both effects below receive the same scope
                // each time they start.
                val coroutineScope = rememberCoroutineScope()
                LaunchedEffect(selfUpdate) {
                    runSelfUpdate(selfUpdate, coroutineScope)
                }
                val windowFocused = LocalWindowInfo.current.isWindowFocused
                // Keyed on focus, so this effect is cancelled and restarted whenever the window
                // gains or loses focus.
                LaunchedEffect(windowFocused) {
                    watchWindowFocus(windowFocused, selfUpdate, coroutineScope)
                }
                selfUpdate.offer?.let {
                    BoxWithConstraints (modifier = Modifier.fillMaxWidth()) {
                        UpdateOffer(selfUpdate)
                    }
                }
            }
        }
        // weight(1f) gives whichever screen is shown all the height left over after the bars above
        // it.
        if (controller.vaultStartScreen) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.TopStart) {
                VaultLockedScreen(controller)
            }
        } else {

            BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                AppBodyRoot(controller)
            }
        }
    }
}
