package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp

/**
 * Both colors are packed as Long and passed through unchanged.
 */
internal class BackgroundLerpDraw(
    private val startColor: Long,
    private val endColor: Long,
    private val amount: Float,
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        return drawBackground(startColor, endColor, amount, scope)
    }
}

/** Fills the whole area with the colour [amount] of the way from [startColor] to [endColor]. */
private fun drawBackground(startColor: Long, endColor: Long, amount: Float, scope: DrawScope) {
    scope.drawRect(lerp(Color(startColor.toULong()), Color(endColor.toULong()), amount))
}
