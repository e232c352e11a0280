package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A server company's logo in a rounded tile. A mark is looked up by the company's `slug`; when none exists the tile
 * falls back to a letter [ProviderLogos.badge], so a company never shows a blank space.
 */
@Composable
fun ProviderLogo(slug: String?, size: Dp = 40.dp, description: String? = null, modifier: Modifier = Modifier) {
    // The search runs only when the slug changes, not on every recomposition. A null slug goes to
    // find unchanged.
    val logo = remember(slug) { ProviderLogos.find(slug) }
    // Corners scale with the tile, so a 40.dp tile gets 11.2.dp corners.
    val shape = RoundedCornerShape(size * 0.28f)
    // The spoken name uses the description if given, else the slug, else an empty string when both
    // are null.
    val name = description ?: slug.orEmpty()
    if (logo != null) {
        Box(
            modifier
                .size(size)
                .clip(shape)
                .background(logo.tile)
                .semantics { contentDescription = name },
            contentAlignment = Alignment.Center,
        ) {
            LogoMark(logo, size)
        }
    } else {
        // Keyed on description as well as slug, because the badge is built from the description
        // whenever one is given.
        val (text, tile) = remember(slug, description) { ProviderLogos.badge(description ?: slug.orEmpty()) }
        Box(
            modifier
                .size(size)
                .clip(shape)
                .background(tile)
                .semantics { contentDescription = name },
            contentAlignment = Alignment.Center,
        ) {
            // The letters are 40% of the tile, so a 40.dp tile draws 16.sp text.
            Text(
                text = text,
                color = Color.White,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Draws one company's mark: its brand picture, or a vector mark when it has no picture. */
@Composable
fun LogoMark(logo: ProviderLogos.Logo, size: Dp) {
    // Keyed by the logo's slug, since a picture is looked up by slug.
    val bitmap = remember(logo.slug) { ProviderLogos.bitmap(logo) }
    if (bitmap != null) {
        // Crop fills the tile edge to edge, and the parent's clip rounds the corners.
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
    } else {
        val mark = ProviderLogos.vector(logo)
        // The vector is 62% of the tile (24.8.dp in a 40.dp tile), leaving a border of tile colour
        // around it.
        Icon(mark, contentDescription = null, modifier = Modifier.size(size * 0.62f), tint = logo.color)
    }
}
