/*
 * Scrolls a lazy list by a pixel delta and returns the distance actually consumed.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollByDelta(listState: LazyListState, delta: Float): Float = listState.scrollBy(delta)
