/*
 * Stores a controller so that invoking it inside a lazy list item renders ResumeSetupCard.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller

class ResumeSetupItem(private val c: Controller) {
    @Composable operator fun LazyItemScope.invoke() { ResumeSetupCard(c) }
}
