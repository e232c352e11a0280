package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Pair
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Content for the "server-grid" list item. It joins every group's servers into one list and passes
 * it to ServerGrid.
 */
internal class ServerGridItem(
    private val controller: Controller,
    private val groups: List<Pair<String, List<Server>>>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(p1: LazyItemScope, p2: Composer, p3: Int) {
        // With these change flags and a skipping composer, the earlier output is kept and nothing
        // below runs.
        if ((p3 and 0x11) == 16 && p2.skipping) {
            p2.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    482739830,
                    p3,
                    -1,
                    "org.zalvotix.admin.ui.ServersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:168)",
                )
            }
            // Keeps group order and order within each group. Empty groups add nothing, so the list
            // can be empty.
            val all = ArrayList<Server>()
            for (gp in groups) {
                all.addAll(gp.second)
            }
            ServerGrid(controller, all, p2, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
