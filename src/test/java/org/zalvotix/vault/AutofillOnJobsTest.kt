package org.zalvotix.vault

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.Taps
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.until
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.vault.ui.AutofillStep
import stubs.autofill.SystemAutofill
import stubs.launcher.Launcher

// Autofill turned on once the Keyring is open, in the system's picker and then in the browser.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [SystemAutofill::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AutofillOnJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun autofillIsTurnedOnInTheSystemsPickerAndThenInChrome() {
        // Chrome is on the phone; its own switch can't be read here, so the vault offers Done.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.chrome"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.chrome" }
        })
        val m = Fresh.vault()
        m.setUpKey(KEYRING)
        until { m.keyring != null }
        val a = Launcher.start("vault")
        tap(a, "Turn it on")
        val picker = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, picker.action)
        // The user picks LibreVault in the system's dialog.
        SystemAutofill.pick(picker)
        shows(a, "One switch in Chrome")
        tap(a, "Open Chrome settings")
        assertEquals("com.android.chrome", shadowOf(app).nextStartedActivity.`package`)
        tap(a, "Done")
        assertFalse("One switch in Chrome" in Taps.texts(a))
        // Once on, and the browser done, it asks no more.
        m.checkAutofillAsk()
        assertEquals(AutofillStep.NONE, m.autofillStep)
    }
}
