package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/**
 * A provider's portal palette, fed to the portal field ([PORTAL_SKSL]) and the still fallback.
 *
 *  - `acc`  — core accent ring / tint
 *  - `acc2` — secondary colour, blended in by the non-zero modes
 *  - `mode` — field behaviour: `0` single accent, `1` radial accent blend, `4` swept accent cycle
 *  - `speed`— field motion multiplier; unused on the still fallback
 *  - `bg0`/`bg1` — portal backdrop colours
 */
class PortalSpec(
    val acc: Color,
    val acc2: Color,
    val mode: Float,
    val speed: Float,
    val bg0: Color,
    val bg1: Color,
)
