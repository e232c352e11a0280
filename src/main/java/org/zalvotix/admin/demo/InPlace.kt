package org.zalvotix.admin.demo

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Volatile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * A dispatcher that resumes coroutines in place while [inPlace] is set, and
 * otherwise hands every resumption to Dispatchers.Default.
 */
internal class InPlace : CoroutineDispatcher() {
    // Starts in-place; once cleared, isDispatchNeeded -> true puts a real
    // dispatch between every resumption instead of resuming in place.
    @Volatile var inPlace = true
    override fun isDispatchNeeded(context: CoroutineContext): Boolean = !inPlace
    override fun dispatch(context: CoroutineContext, block: Runnable) {
        Dispatchers.Default.dispatch(context, block)
    }
}
