package org.zalvotix.vault

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidAutofillSwitchTest {
    // Turning autofill on asks the system to make this app's service the autofill service.
    @Test fun turnOnAsksTheSystemForThisAppsService() {
        val app = RuntimeEnvironment.getApplication()
        AndroidAutofillSwitch(app).open()
        val sent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, sent.action)
        assertEquals("package:${app.packageName}", sent.dataString)
    }
}
