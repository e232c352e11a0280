/*
 * Checks that NotifyActionReceiver runs the callback registered in NotifyActions under the id in
 * the intent's extra, and only once.
 */
package org.zalvotix.admin.platform

import android.content.Intent
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyActionReceiverTest {
    private val ctx = RuntimeEnvironment.getApplication()

    // A notification's button runs its registered callback once; a second delivery finds none.
    @Test fun actionButtonRunsItsCallbackOnce() {
        val ran = CountDownLatch(1)
        var runs = 0
        NotifyActions.put(7) { runs++; ran.countDown() }
        ctx.sendBroadcast(Intent(ctx, NotifyActionReceiver::class.java).putExtra(NotifyActions.EXTRA, 7))
        // Idling the main looper delivers the broadcast under Robolectric; the latch then waits up
        // to five seconds for the callback.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ran.await(5, TimeUnit.SECONDS))
        // Delivering the same id again, straight to a new receiver, finds no callback, so runs
        // stays at 1.
        NotifyActionReceiver().onReceive(ctx, Intent().putExtra(NotifyActions.EXTRA, 7))
        assertEquals(1, runs)
    }
}
