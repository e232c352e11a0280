package org.zalvotix.admin.ui

import androidx.compose.ui.geometry.Rect

// The rect the backdrop is placed around; @Volatile as it is shared across threads.
internal object BackdropPlace {
    /**
     * Stays Rect.Zero until a position is first written.
     */
    @Volatile
    var rect: Rect = Rect.Zero
}
