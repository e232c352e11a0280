package org.zalvotix.admin.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Server

// The bell's notices, mutes and pauses, and a test notification.
@RunWith(RobolectricTestRunner::class)
class NoticesJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun titles() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .allNotifications.map { it.extras.getCharSequence("android.title").toString() }

    @Before fun allow() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // The phone's own notice is shown and read; a server's notice is dismissed and the
    // dismissal undone; a muted server and a pause hold alerts back, and the end of the pause says
    // how many were held.
    @Test fun readDismissUndoMuteAndPause() {
        val c = Fresh.admin()
        val n = c.notices
        n.tell("Backup done", "All copied.")
        assertEquals(listOf("Backup done"), titles())
        assertEquals(1, n.unread())
        n.markLocalRead()
        assertEquals(0, n.unread())

        val s = Server("s1", "web")
        c.upsert(s)
        n.dismiss(s, listOf("n1"))
        assertEquals(listOf("n1"), c.settings.noticeClears["s1"])
        n.undoLast()
        assertEquals(emptyList<String>(), c.settings.noticeClears["s1"])

        n.setAlerts("s1", false)
        assertTrue(n.hold("s1"))
        n.pauseFor("hour")
        assertTrue(n.hold("s2"))
        assertEquals(1, c.settings.pauseHeld)
        n.resume()
        assertFalse(n.paused)
        assertTrue("1 alert while paused" in titles())
        assertFalse(Fresh.admin().notices.alertsOn("s1"))
    }

    // A week's pause reads as seven more days in the bell, not as tomorrow.
    @Test fun aWeekPauseSaysItsDays() {
        val n = Fresh.admin().notices
        n.pauseFor("week")
        assertTrue(n.pauseLabel(), n.pauseLabel().startsWith("Paused for 7 more days, until "))
    }

    // The test notification reaches the shade.
    @Test fun aTestNotification() {
        Fresh.admin().testNotification()
        assertEquals(listOf("ZalvoTix"), titles())
    }
}
