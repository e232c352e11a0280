// Stand-in for the phone's autofill setting (Settings › Passwords › Autofill service), which the Robolectric
// host lacks: its AutofillManager has no system service behind it (see README, "Stand-ins on this host").
package stubs.autofill

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import android.service.autofill.AutofillService
import android.view.autofill.AutofillManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAutofillManager

/**
 * A phone with Android's autofill framework: it supports autofill, and the app whose service the user
 * picked is the one that fills (none at first). A test that runs on such a phone names this shadow in its
 * `@Config(shadows = ...)`. The pick is kept where Robolectric's own shadow keeps the autofill service.
 */
@Implements(AutofillManager::class)
class SystemAutofill : ShadowAutofillManager() {
    @Implementation override fun isAutofillSupported() = true

    /** True when the calling app's service is the one the user picked, as the system answers it. */
    @Implementation protected fun hasEnabledAutofillServices() =
        getAutofillServiceComponentName()?.packageName == RuntimeEnvironment.getApplication().packageName

    companion object {
        /**
         * The system's picker, which [Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE] opens for the app that
         * [asked] names, where the user picks that app: its autofill service becomes the phone's.
         */
        fun pick(asked: Intent) {
            require(asked.action == Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE) { "not the autofill picker: $asked" }
            val app = RuntimeEnvironment.getApplication()
            val service = app.packageManager.queryIntentServices(
                Intent(AutofillService.SERVICE_INTERFACE).setPackage(asked.data!!.schemeSpecificPart), 0,
            ).single().serviceInfo
            Shadow.extract<SystemAutofill>(app.getSystemService(AutofillManager::class.java))
                .setAutofillServiceComponentName(ComponentName(service.packageName, service.name))
        }
    }
}
