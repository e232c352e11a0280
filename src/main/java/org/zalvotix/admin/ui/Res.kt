@file:OptIn(InternalResourceApi::class)

package org.zalvotix.admin.ui

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * The compose resources of this package, as the resources plugin would list them. Their art is
 * missing, so each file is a placeholder shape.
 */
object Res {
    object drawable {
        val chevleft = DrawableResource(
            "drawable:chevleft",
            setOf(ResourceItem(emptySet(), "composeResources/org.zalvotix.admin.ui/drawable/chevleft.xml", -1, -1)),
        )
    }
}
