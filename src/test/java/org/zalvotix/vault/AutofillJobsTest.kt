/*
 * Drives VaultAutofillService directly with fill and save requests built from a real Robolectric
 * activity's view tree, with VaultServerRule supplying a joined model and vault. A fill request
 * for the form gets the stored login while the vault is open and an authentication step once it is
 * locked. A save request adds the typed login to the server. The last test covers the allowed-apps
 * list and the absent never-save list.
 */
package org.zalvotix.vault

import android.app.Activity
import android.app.assist.AssistStructure
import android.content.ComponentName
import android.content.IntentSender
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ICancellationSignal
import android.os.Looper
import android.service.autofill.FillCallback
import android.service.autofill.FillContext
import android.service.autofill.FillRequest
import android.service.autofill.FillResponse
import android.service.autofill.IFillCallback
import android.service.autofill.ISaveCallback
import android.service.autofill.SaveCallback
import android.service.autofill.SaveRequest
import android.text.InputType
import android.view.autofill.AutofillId
import android.widget.EditText
import android.widget.LinearLayout
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zalvotix.Fresh
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

// The autofill service's fill and save requests for another app's sign-in form, and the lists.
@RunWith(RobolectricTestRunner::class)
class AutofillJobsTest {
    @get:Rule val rule = VaultServerRule()

    /** Another app's sign-in screen as the system hands it over: a user name box and a password box. */
    private fun form(user: String = "", pass: String = ""): AssistStructure {
        // A real activity supplies the EditText views that AssistStructure walks to build the
        // structure.
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        a.setContentView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            addView(EditText(a).apply { hint = "Username"; setText(user) })
            addView(EditText(a).apply {
                hint = "Password"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD; setText(pass)
            })
        })
        // Idling the main looper lets the new content view settle before the structure is taken
        // from it.
        shadowOf(Looper.getMainLooper()).idle()
        return AssistStructure(a, true, 0).apply { activityComponent = ComponentName("com.example.shop", "com.example.shop.SignIn") }
    }

    /**
     * fill reads got as soon as onFillRequest returns, so it sees only a response given during
     * that call; a failure or no answer leaves null.
     */
    private fun fill(s: AssistStructure): FillResponse? {
        var got: FillResponse? = null
        val callback = object : IFillCallback.Stub() {
            override fun onCancellable(c: ICancellationSignal?) {}
            override fun onSuccess(r: FillResponse?) { got = r }
            override fun onFailure(id: Int, m: CharSequence?) {}
        }
        Robolectric.setupService(VaultAutofillService::class.java).onFillRequest(
            FillRequest(1, arrayListOf(FillContext(1, s, AutofillId(1))), emptyList(), Bundle(), 0, null, null),
            CancellationSignal(), FillCallback(callback, 1))
        return got
    }

    @Test fun aFillRequestGetsTheSavedLoginAndALockedVaultAsksToUnlock() {
        val (m, v) = rule.joined()
        m.save(v, VaultItem("", Kind.LOGIN, "Shop", secret = "pw-1", username = "ann", uri = "androidapp://com.example.shop"))
        idle(m)
        val open = fill(form())!!
        // The one dataset holds the user name and then the password, in the form's field order.
        assertEquals(listOf("ann", "pw-1"), open.datasets!!.single().fieldValues!!.map { it.textValue.toString() })
        m.lock()
        // Once locked, the response carries an authentication step and no datasets, so nothing is
        // filled before the user unlocks.
        val locked = fill(form())!!
        assertNotNull(locked.authentication)
        assertTrue(locked.datasets.isNullOrEmpty())
    }

    @Test fun aCapturedLoginIsSavedToTheOpenServer() {
        val (_, v) = rule.joined()
        val done = CountDownLatch(1)
        // SaveCallback's constructor taking ISaveCallback is hidden, so it is reached by
        // reflection to plug in the stub that counts down done.
        val callback = SaveCallback::class.java.getDeclaredConstructor(ISaveCallback::class.java)
            .apply { isAccessible = true }
            .newInstance(object : ISaveCallback.Stub() {
                override fun onSuccess(i: IntentSender?) { done.countDown() }
                override fun onFailure(m: CharSequence?) {}
            })
        Robolectric.setupService(VaultAutofillService::class.java)
            .onSaveRequest(SaveRequest(arrayListOf(FillContext(1, form("bob", "pw-2"), AutofillId(1))), Bundle(), arrayListOf()), callback)
        // The save finishes after onSaveRequest returns, hence the wait of up to 60 seconds on the
        // latch.
        assertTrue(done.await(60, TimeUnit.SECONDS))
        // The new item takes the typed user name and password from the form's two fields.
        assertEquals(listOf(Triple("Shop", "bob", "pw-2")), v.items.map { Triple(it.name, it.username, it.secret) })
        // Exactly one cipher on the single account shows that the save reached the server, not
        // only the local list.
        assertEquals(1, rule.server.accounts.values.single().ciphers.size)
    }

    @Test fun theAllowedAppsAndNeverSaveLists() {
        val m = Fresh.vault()
        // The entry is written to the file first and shows in allowedApps only after
        // reloadAllowedApps reads it back.
        m.allowedAppsFile.allow(Candidate("org.example.tool", "AB:CD", "Tool", "signed by AB:CD"), 1L)
        m.reloadAllowedApps()
        assertEquals(listOf("Tool"), m.allowedApps.map { it.name })
        // Removal is by package name, not by display name.
        m.removeAllowedApp("org.example.tool")
        assertTrue(m.allowedApps.isEmpty())
        // On Android no door keeps a never-save list: the model has none, and Settings shows no row for it.
        m.reloadNever()
        assertNull(m.neverSites)
        assertTrue(m.neverList.isEmpty())
    }
}
