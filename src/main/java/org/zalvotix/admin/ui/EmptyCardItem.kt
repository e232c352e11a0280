/*
 * Wraps an EmptyCard call in an object that can be invoked inside a lazy list item.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

class EmptyCardItem(private val c: Controller) {
    @Composable operator fun LazyItemScope.invoke() { EmptyCard(c) }
}
