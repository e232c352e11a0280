package org.zalvotix.admin.ui

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import stubs.launcher.Launcher

// From the app's start: the phone's own notices cleared from the Notifications screen, then
// brought back by its Undo (server notices stop at NoticeView's blank ARROW, NoticeView.kt:36).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class NoticesUndoJobsTest {
    @Test fun thePhonesNoticesAreClearedAndBroughtBack() {
        val c = Fresh.adminPastGates()
        c.notices.tell("Backup done", "All copied.", show = false, notify = false)
        c.notices.tell("Disk is filling", show = false, notify = false)
        val a = Launcher.start("admin")
        tap(a, "Notifications, 2 unread")
        tap(a, "Clear everything")
        shows(a, "2 notices cleared")
        assertEquals(0, c.settings.localNotices.size)
        tap(a, "Undo")
        shows(a, "Backup done")
        assertEquals(listOf("Backup done", "Disk is filling"), c.settings.localNotices.map { it.title })
    }
}
