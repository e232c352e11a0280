package org.zalvotix.admin.app

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import org.zalvotix.admin.platform.Platform

/**
 * Turns an uncaught failure of a background job into one log line.
 */
class BackgroundExceptionHandler(private val p: Platform) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // Logs the simple class name and at most 160 message characters, without a stack trace; a
        // null message prints "null".
        p.log("background job failed: ${exception.javaClass.simpleName}: ${exception.message?.take(160)}")
    }
}
