package org.zalvotix.admin.app

import org.zalvotix.admin.ui.WayKind

/** Pure classification helpers for a way's probe. */
object WayProbe {
    /** Classify a probe from the HTTP [code] and whether the body was ZalvoTix JSON.
     *  On a [gatedHost] any code from 200 up to 403 is UP. Else UP = 2xx-4xx with ZalvoTix
     *  JSON, ANSWERS = 401/403, DOWN = everything else. */
    fun classify(code: Int, lpJson: Boolean, gatedHost: Boolean): WayState = when {
        // On a gated host 401 and 403 count as UP, never ANSWERS; 404 falls through to the checks
        // below.
        gatedHost && code in 200 until 404 -> WayState.UP
        // Without ZalvoTix JSON, 404 on any host gives DOWN.
        code in 200..499 && lpJson -> WayState.UP
        // Reached only without ZalvoTix JSON on a non-gated host.
        code == 401 || code == 403 -> WayState.ANSWERS
        else -> WayState.DOWN
    }

    /** The explanation line under a pill. A PUBLIC way that is DOWN counts as private only
     *  when a non-public way exists ([hasPrivateWay]). */
    fun line(state: WayState, kind: WayKind, hasPrivateWay: Boolean): String? = when {
        state == WayState.ANSWERS -> "Answers \u00b7 sign-in or VPN needed"
        // Same condition as isByDesign; keep the two in step.
        state == WayState.DOWN && kind == WayKind.PUBLIC && hasPrivateWay -> "Not open to the internet (private)"
        state == WayState.DOWN -> "Not answering right now"
        else -> null
    }

    /** A PUBLIC way that is down while a private way exists is down by design. */
    fun isByDesign(state: WayState, kind: WayKind, hasPrivateWay: Boolean): Boolean =
        state == WayState.DOWN && kind == WayKind.PUBLIC && hasPrivateWay
}
