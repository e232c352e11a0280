package org.zalvotix.vault.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.until
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.Taps.answer
import stubs.launcher.Launcher

// A recovery key made and kept, each copy through MainActivity's hands (the share sheet and the save
// picker), answered as the system answers them.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RecoveryJobsTest {

    /** Taps [button] on the screen of [a] and answers its save picker; returns what was saved. */
    private fun save(a: Activity, button: String, name: String): ByteArray {
        val doc = Uri.parse("content://files.example/$name")
        val out = ByteArrayOutputStream()
        shadowOf(a.contentResolver).registerOutputStream(doc, out)
        tap(a, button)
        answer(a, doc)
        return out.toByteArray()
    }

    // The key offered once the Keyring is set up is shared and saved, and kept when the person is done; a
    // new one made from Settings is printed (saved as a page on a phone), saved as a QR image and as a file.
    @Test fun theOfferedKeyIsKeptAndANewOneFromSettingsIsSavedEachWay() {
        val m = Fresh.vault()
        m.setUpKey(KEYRING)
        until { m.screen == Screen.RecoveryKey }
        val a = Launcher.start("vault")
        shows(a, "Your recovery key")
        val first = m.recoveryKey!!
        tap(a, "Share")
        val sent = answer(a).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT)!!.contains(first))
        shows(a, "Done. Keep it away from this phone.")
        assertTrue(save(a, "Save", "key.txt").decodeToString().contains(first))
        shows(a, "Saved. Keep it away from this computer.")
        assertTrue(!m.hasRecovery)
        tap(a, "I've saved it")
        until { m.screen == Screen.Home }
        assertTrue(m.hasRecovery)
        val wrap = m.keyring!!.data.recovery!!.wrap

        tap(a, "Settings")
        tap(a, "Recovery key")
        shows(a, "Keep a copy")
        val second = m.recoveryKey!!
        assertNotEquals(first, second)
        assertTrue(save(a, "Print", "key.html").decodeToString().contains(second.replace("-", "&#8209;")))
        shows(a, "Opened to print.")
        assertTrue(save(a, "Save as QR image", "key.png").isNotEmpty())
        assertTrue(save(a, "Save as file", "key2.txt").decodeToString().contains(second))
        tap(a, "I have kept it somewhere safe")
        tap(a, "Done")
        until { m.screen == Screen.Settings }
        assertNotEquals(wrap, m.keyring!!.data.recovery!!.wrap)
        assertEquals(null, m.recoveryKey)
    }
}
