package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Resolve a provider's art icon: the [ProviderArt] entry for [id], or [fallback] when none is
 * registered. The receiver style is not consulted.
 */
fun TopicArt.forProvider(id: String, fallback: ImageVector? = null): ImageVector? =
    (ProviderArt.of(id) ?: fallback)

/**
 * Each company's art. The drawn art isn't here, so every company gets a plain placeholder: one
 * solid disc, set along the canvas by its id so companies tell apart.
 */
internal object ProviderArt {
    fun of(id: String): ImageVector? {
        if (id.isBlank()) return null
        // The disc's place comes from the id, so one company always gets the same picture.
        val x = 60 + Math.floorMod(id.hashCode(), 200)
        return TopicArt.scene("provider:$id") {
            p("M${x - 50} 90a50 50 0 1 0 100 0a50 50 0 1 0 -100 0z", 0.55f, 0f, 0f, if (id.hashCode() and 1 == 0) 0 else 3)
        }
    }
}
