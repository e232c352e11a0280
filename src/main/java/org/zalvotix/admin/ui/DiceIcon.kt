/*
 * Draws a 26 dp dice icon whose rotation and size both follow the shared spin value, so it turns
 * and briefly swells as that value animates.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlin.math.sin

/** The rolling-dice icon, turned and scaled by the spin. */
class DiceIcon(private val spin: Animatable<Float, AnimationVector1D>) {
    @Composable
    fun Content() {
        Icon(
            LpIcons.dice, "Roll a new name",
            Modifier
                .size(26.dp)
                .graphicsLayer {
                    rotationZ = spin.value
                    // Halving the angle before the sine makes one full turn a single swell: 0°
                    // gives scale 1, 180° gives sin(90°) = 1 and so 1.25, and 360° gives sin(180°)
                    // = 0, back to 1.
                    val scale = 1f + 0.25f * sin(Math.toRadians(spin.value.toDouble() / 2)).toFloat()
                    scaleX = scale
                    scaleY = scale
                },
            Lp.Cyan,
        )
    }
}
