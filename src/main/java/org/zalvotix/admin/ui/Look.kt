package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.ServerTheme

/** The panel's one look, chosen by the user. Held app-wide in Compose
 *  `State`, so every screen paints the same chosen theme and a theme change
 *  repaints the screen immediately. */
object Look {
    const val FOLLOW = "server"

    private const val KEEP = "night-glass"
    /** Supplies the server's theme when the preset is [FOLLOW]. */
    var followSource: (() -> org.zalvotix.admin.model.ServerTheme?)? = null

    private var preset by mutableStateOf(KEEP)
    private var custom by mutableStateOf<String?>(null)
    var startupAnimation by mutableStateOf(true)

    /** Whether this phone has chosen its portal. */
    var portalChosen by mutableStateOf(false)

    // Portal preferences.
    var portal by mutableStateOf(PortalPrefs())

    /** Palettes lent by a screen; [scoped] overrides [palette] while set.
     *  Both are cleared by [release]. */
    var page: Palette? = null
    var scoped: Palette? = null

    /** The last resolved palette and the key it was built from, so it
     *  recomputes only when the look changes, never per frame. */
    private var cached: Palette = BrandTheme.apply(Palette.NIGHT)
    private var cachedKey: String = "$KEEP||${BrandTheme.rev}"

    /** Bumped when [scoped] is released, so readers of [palette] repaint. */
    private var epoch by mutableStateOf(0)

    fun release(palette: Palette) {
        if (page === palette) page = null
        if (scoped === palette) {
            scoped = null
            epoch++
        }
    }

    val palette: Palette
        get() {
            epoch
            if (scoped != null) return scoped!!
            if (preset == FOLLOW && custom == null) {
                val follow = followSource?.invoke()
                val key = "$FOLLOW|${follow?.id}|${follow?.accent}|${BrandTheme.rev}"
                if (key != cachedKey) { cached = BrandTheme.apply(Palette.forServer(follow) ?: Palette.NIGHT); cachedKey = key }
                return cached
            }
            val key = "$preset|${custom ?: ""}|${BrandTheme.rev}"
            if (key != cachedKey) { cached = BrandTheme.apply(Palette.of(preset, custom)); cachedKey = key }
            return cached
        }

    /** Puts what the user picked on screen now. */
    fun apply(presetId: String, customHex: String?, startup: Boolean, portalPrefs: PortalPrefs = PortalPrefs()) {
        preset = presetId; custom = customHex; startupAnimation = startup; portal = portalPrefs
    }
}

/** Whether motion is cut down: the system's animations are switched off. Spinners, rings and
 *  portals then hold still. */
val reducedMotion: Boolean get() = systemReducedMotion()

/** [reducedMotion], in the call form most screens use. */
fun reducedMotion(): Boolean = reducedMotion
