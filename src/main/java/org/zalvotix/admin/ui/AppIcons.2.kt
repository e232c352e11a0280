package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun AppIconImage(
    id: String,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    // An unknown id draws nothing, not even an empty box of the given size.
    val img = AppIcons.of(id) ?: return
    // Corners are a fifth of the size: the default 22.dp gives 4.4.dp.
    Image(
        bitmap = img,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size / 5)),
        contentScale = ContentScale.Fit,
    )
}
