package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Resolve a provider's art icon: the [ProviderArt] entry for [id], or [fallback] when none is
 * registered. The receiver style is not consulted.
 */
fun TopicArt.forProvider(id: String, fallback: ImageVector? = null): ImageVector? =
    (ProviderArt.of(id) ?: fallback)
