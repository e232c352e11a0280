/*
 * Wraps the platform image decoder as a function, where a failed decode can yield null.
 */
package org.zalvotix.vault.ui

import androidx.compose.ui.graphics.ImageBitmap

internal class SiteIconDecoder(
    private val receiver: VaultPlatform,
) : (ByteArray) -> ImageBitmap? by receiver::decodeImage
