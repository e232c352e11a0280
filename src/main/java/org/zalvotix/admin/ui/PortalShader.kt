package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.drawscope.DrawScope

/** Draws the portal background into [scope] for [spec] at [time], bent by [warp]. */
interface PortalShader { fun draw(scope: DrawScope, spec: PortalSpec, time: Float, warp: Float) }
