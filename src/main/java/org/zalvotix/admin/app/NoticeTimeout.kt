/*
 * Clears the notice after a delay that grows with the text length.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.delay

private suspend fun Controller.noticeTimeout(text: String) {
        // The wait is at least 8000 ms, so 200 characters give 200*60 = 12000 ms.
        delay(maxOf(8000L, text.length * 60L))
        notice = null
    }
