/*
 * Checks under Robolectric that AndroidKeepAlive shares one foreground service among all held
 * jobs, reading the intents it starts and stops.
 */
package org.zalvotix.admin.platform

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidKeepAliveTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Test fun longJobsShareOneForegroundNoticeUntilTheLastOneCloses() {
        val keep = AndroidKeepAlive(app, 0)
        val first = keep.hold("Encrypting web1", "Copying the key")
        val second = keep.hold("Moving db", "Starting")
        val shadow = shadowOf(app)
        // Each read pops the next started intent, so the title comes from the first hold's intent
        // and the text from the second's, which shows the newer job's text and the count of others
        // held.
        assertEquals("Encrypting web1", shadow.nextStartedService.getStringExtra("title"))
        assertEquals("Starting (+1 more)", shadow.nextStartedService.getStringExtra("text"))
        second.close()
        // After the second job closes, the service is restarted with the remaining job's text.
        assertEquals("Copying the key", shadow.nextStartedService.getStringExtra("text"))
        first.close()
        // Closing the last hold stops SshJobService.
        assertEquals(SshJobService::class.java.name, shadow.nextStoppedService.component!!.className)
    }
}
