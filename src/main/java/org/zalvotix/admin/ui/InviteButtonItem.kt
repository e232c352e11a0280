/*
 * Places InviteButton as the content of a lazy-list item, stretched to the item's full width and
 * driven by this controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller

private class InviteButtonItem(private val controller: Controller) {
    @Composable
    fun LazyItemScope.Content() {
        InviteButton(controller, Modifier.fillMaxWidth())
    }
}
