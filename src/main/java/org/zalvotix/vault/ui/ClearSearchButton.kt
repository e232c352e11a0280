/*
 * Shows a small icon button that empties the search query when pressed.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.LpIcons

// Button that clears the items search.
@Composable
internal fun ClearSearchButton(query: MutableState<String>) {
    // Setting query.value recomposes whatever reads this query state.
    SmallIconButton(LpIcons.x, "Clear the search") { query.value = "" }
}
