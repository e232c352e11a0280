/*
 * Places RunningTasksCard as lazy-list item content for this controller, passing null as its
 * second argument.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

internal class RunningTasksItem(private val controller: Controller) {
    @Composable
    fun LazyItemScope.Content() {
        RunningTasksCard(controller, null)
    }
}
