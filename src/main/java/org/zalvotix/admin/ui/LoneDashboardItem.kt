/*
 * Holds a controller and one DashboardAt, so invoking it inside a lazy list item renders
 * LoneDashboardCard with both.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.oneapp.DashboardAt

class LoneDashboardItem(private val c: Controller, private val lone: DashboardAt) {
    @Composable operator fun LazyItemScope.invoke() { LoneDashboardCard(c, lone) }
}
