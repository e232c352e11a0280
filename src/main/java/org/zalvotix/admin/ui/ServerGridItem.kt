/*
 * Flattens the grouped servers into one list, dropping the group labels, and hands it to
 * ServerGrid as a single lazy-list item.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlin.Pair
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal class ServerGridItem(
    private val controller: Controller,
    private val groups: List<Pair<String?, List<Server>>>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Keeps the group order; empty groups add nothing.
        val all = ArrayList<Server>()
        for (gp in groups) {
            all.addAll(gp.second)
        }
        ServerGrid(controller, all)
    }
}
