/*
 * Places ExtPagesCard as the content of a lazy-list item, handing it this item's controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

internal class ExtPagesItem(private val controller: Controller) {
    @Composable
    fun LazyItemScope.Content() {
        ExtPagesCard(controller)
    }
}
