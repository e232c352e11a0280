package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Both colors are packed as Long and passed through unchanged.
 */
internal class DrawLambda49(
    private val startColor: Long,
    private val endColor: Long,
    private val amount: Float,
) : (DrawScope) -> Unit {
    override fun invoke(p1: DrawScope) {
        return drawBackground(startColor, endColor, amount, p1)
    }
}
