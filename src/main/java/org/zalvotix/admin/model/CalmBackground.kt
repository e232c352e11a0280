package org.zalvotix.admin.model

/**
 * Settings saved when the background had its own "calm" switch: a calm animated background now reads
 * as the "still" background. The switch is cleared, so this changes the settings only once.
 */
fun calmBackgroundOnce(s: Settings): Settings {
    if (!s.calmBackground) return s
    return s.copy(calmBackground = false, background = if (s.background == "animated") "still" else s.background)
}
