/*
 * Shows a row's 36 dp leading picture: the supplied bitmap when there is one, otherwise an
 * IconBadge drawn from the vector icon and tint.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun SRowIcon(art: ImageBitmap?, icon: ImageVector, tint: Color) {
    if (art != null) {
        Image(art, null, Modifier.size(36.dp))
    } else {
        IconBadge(icon, tint, 36.dp)
    }
}
