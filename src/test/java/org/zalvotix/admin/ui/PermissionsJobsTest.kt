package org.zalvotix.admin.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.Taps.allow
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import stubs.launcher.Launcher

// 113: the phone's permissions, from the app's start: Settings counts the one not allowed; its
// Permissions page lists the rows of Android's permissions control under the partner apps, and
// Allow asks Android through AdminActivity.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PermissionsJobsTest {
    @Test fun settingsListsThePhonesPermissionsAndAllowAsksAndroid() {
        Fresh.adminPastGates()
        val a = Launcher.start("admin")
        tap(a, "Settings, 1 thing to do")
        tap(a, "Permissions")
        for (row in listOf("Notifications", "Microphone", "Battery", "Install apps")) shows(a, row)
        tap(a, "Allow", first = true)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), allow(a))
        // What is left is the two partner apps, which install rather than allow.
        shows(a, "2 things to finish")
    }

    @Test fun batteryOpensAndroidsPageAndComingBackReadsWhatWasSetThere() {
        Fresh.adminPastGates()
        val app = RuntimeEnvironment.getApplication()
        // Notifications and the microphone are allowed already, so Battery's Allow is the page's first.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO)
        val a = Launcher.start("admin")
        tap(a, "Settings, 1 thing to do")
        tap(a, "Permissions")
        tap(a, "Allow", first = true)
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The app is made unrestricted there, and Android pauses, stops, restarts and resumes it on the way back.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ActivityController::class.java.getDeclaredConstructor(Activity::class.java, Intent::class.java)
            .apply { isAccessible = true }.newInstance(a, a.intent).pause().stop().restart().start().resume()
        // Only installing apps is left of "Nice to have".
        shows(a, "1 not allowed")
    }
}
