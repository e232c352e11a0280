package org.zalvotix.admin.ui

import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts
import org.zalvotix.admin.update.UpdateDownload
import stubs.launcher.Launcher

// The app's own update (114), from its start: the offer an earlier check kept, its download, hiding it; a check by hand.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SelfUpdateJobsTest {
    // The update host doesn't answer on this host, so the offer is one an earlier check stored, as it stores it.
    @Test fun aStoredOfferShowsItsBannerAndItsDownloadFailsHere() {
        Fresh.adminPastGates()
        RuntimeEnvironment.getApplication().getSharedPreferences("updates", Context.MODE_PRIVATE).edit()
            .putString("latest", """{"version":"0.42.0","sha256":"${"ab".repeat(32)}","size":1000}""").commit()
        val a = Launcher.start("admin")
        shows(a, "Version 0.42.0")
        tap(a, "Update")
        shows(a, UpdateDownload.NO_DOWNLOAD)
        tap(a, "Dismiss")
        Launcher.settle(500)
        assertFalse("Version 0.42.0" in texts(a))
    }

    // Settings › App updates: "Check now" asks the update host, which doesn't answer here, and says so.
    @Test fun checkNowCantReachTheUpdateHostHere() {
        Fresh.adminPastGates()
        val a = Launcher.start("admin")
        // Notifications aren't allowed yet on a new phone: Settings counts that.
        tap(a, "Settings, 1 thing to do")
        tap(a, "App updates")
        tap(a, "Check now")
        shows(a, "Couldn't reach the update server. Try again later.")
    }
}
