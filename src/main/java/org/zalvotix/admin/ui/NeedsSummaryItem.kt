/*
 * Captures a controller and an Int, and on invocation inside a lazy item scope passes both to
 * NeedsSummaryRow.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

class NeedsSummaryItem(private val c: Controller, private val n: Int) {
    @Composable operator fun LazyItemScope.invoke() { NeedsSummaryRow(c, n) }
}
