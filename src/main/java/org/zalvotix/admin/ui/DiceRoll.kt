/*
 * Runs one dice roll: it turns the shared spin value through a full turn and, partway through,
 * passes a newly drawn name for the server to the change callback.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller

/** Spins the dice and rolls a fresh name for the server. */
class DiceRoll(
    private val spin: Animatable<Float, AnimationVector1D>,
    private val onChange: (String) -> Unit,
    private val controller: Controller,
    private val serverId: String,
) {
    suspend fun CoroutineScope.roll() {
        // Snapping back to 0 lets every roll animate a whole 0 → 360 turn, even after an earlier
        // roll left the value at 360.
        spin.snapTo(0f)
        val animation = launch { spin.animateTo(360f, tween(600, easing = FastOutSlowInEasing)) }
        // The turn runs in its own launched job, so this 300 ms wait overlaps it and the name
        // changes while the dice is still spinning.
        delay(300)
        onChange(controller.sshNames.dice(serverId))
        // Joining keeps roll from returning before the 600 ms turn has ended.
        animation.join()
    }
}
