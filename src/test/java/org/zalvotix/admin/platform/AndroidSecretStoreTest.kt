/*
 * Checks AndroidSecretStore against a fake Android keystore. Values are read back through a new
 * store on the same preferences file, and neither key nor value appears in that file in plain
 * text. A keystore that fails to open makes reads return null and writes throw.
 */
package org.zalvotix.admin.platform

import android.content.Context
import org.robolectric.RuntimeEnvironment
import stubs.keystore.FakeAndroidKeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidSecretStoreTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()
    private val FILE = "lp1_secrets"

    @Test fun aSecretComesBackFromANewStoreAndIsNotKeptInTheClear() {
        FakeAndroidKeyStore.install()
        AndroidSecretStore(ctx, FILE).put("ovh:app-secret", "s3cr3t-value")
        // A second instance on the same file reads the value, so it was written to storage, not
        // held in memory.
        val again = AndroidSecretStore(ctx, FILE)
        assertEquals("Android Keystore (encrypted)", again.description)
        assertEquals("s3cr3t-value", again.get("ovh:app-secret"))
        // The raw preferences dump is searched for both the key name and the value.
        val raw = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE).all.toString()
        assertFalse(raw.contains("s3cr3t-value") || raw.contains("ovh:app-secret"))
        again.delete("ovh:app-secret")
        assertNull(AndroidSecretStore(ctx, FILE).get("ovh:app-secret"))
    }

    @Test fun aBrokenKeystoreReadsNothingAndRefusesToSaveSayingWhy() {
        // open is replaced by one that throws, as a broken keystore would.
        val store = AndroidSecretStore(ctx, "other", open = { _, _ -> throw IllegalStateException("no keystore") })
        assertNull(store.get("k"))
        assertEquals("The phone's keystore is not working", store.description)
        try {
            store.put("k", "v")
            assertTrue(false)
        } catch (e: IllegalStateException) {
            // The thrown message ends with the cause's class name and message in parentheses.
            assertTrue(e.message!!.endsWith("(IllegalStateException: no keystore)"))
        }
    }
}
