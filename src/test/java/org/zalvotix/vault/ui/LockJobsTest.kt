package org.zalvotix.vault.ui

import android.app.Activity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts
import org.zalvotix.Taps.type
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.until
import stubs.launcher.Launcher

// The auto-lock time, the PIN and asking for it after a restart, from the vault's Settings.
// Unlocking again is stopped by a blanked delimiter (README), so these end at the lock.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LockJobsTest {
    /** A fresh vault whose Keyring is set up, past the recovery key it offers, on its Settings page. */
    private fun settings(): Pair<VaultModel, Activity> {
        val m = Fresh.vault()
        m.setUpKey(KEYRING)
        until { m.keyring != null }
        val a = Launcher.start("vault")
        tap(a, "I've saved it")
        tap(a, "Settings")
        return m to a
    }

    /** [settings], then its PIN page. */
    private fun pinPage(): Pair<VaultModel, Activity> = settings().also { tap(it.second, "Unlock with a PIN") }

    private fun turnOnPin(a: Activity, pin: String, again: String) {
        type(a, 0, pin)
        type(a, 1, again)
        tap(a, "Turn on")
    }

    @Test fun pickAnAutoLockTimeAndTheVaultLocksAfterItOfNoUse() {
        val (m, a) = settings()
        tap(a, "Auto-lock")
        tap(a, "1 hour")
        tap(a, "1 minute")
        shows(a, "Locks after 1 minute of no use")
        // A minute of the device's clock with no touch locks the Keyring.
        Launcher.settle(61_000)
        until("the lock") { m.screen == Screen.Locked }
        shows(a, "Locked after 1 minute of no use.")
        assertTrue(m.keyring == null)
        // The settings file keeps the choice for the next start.
        assertEquals(1, Fresh.vault().autoLockMinutes)
    }

    @Test fun turnOnThePinAfterItsRefusalsAndOff() {
        val (m, a) = pinPage()
        turnOnPin(a, "123", "123")
        shows(a, "Use at least 4 characters.")
        turnOnPin(a, "1234", "1235")
        shows(a, "The two PINs are different.")
        turnOnPin(a, "1234", "1234")
        shows(a, "Unlock with a PIN is on.")
        tap(a, "Turn it off")
        shows(a, "Unlock with a PIN is off.")
        assertFalse(m.pinOn)
        assertFalse(File(m.platform.dataDir, "pin.seal").exists())
    }

    // Off (Android's default), the PIN's seal waits on the disk, locked to the device; on, it is
    // held in memory only, so after a restart the locked vault offers no PIN.
    @Test fun askingForThePinAfterARestartKeepsItOffTheDisk() {
        val (m, a) = pinPage()
        turnOnPin(a, "1234", "1234")
        shows(a, "Unlock with a PIN is on.")
        val seal = File(m.platform.dataDir, "pin.seal")
        assertTrue(seal.isFile)
        tap(a, "Ask for the Keyring password after a restart")
        assertFalse(seal.exists())
        assertTrue(m.pinAskAfterRestart && m.pinOn)
        val next = Fresh.vault()
        assertTrue(next.pinAskAfterRestart)
        val b = Launcher.start("vault")
        shows(b, "Your vault is locked")
        assertFalse("Unlock with your PIN" in texts(b))
    }
}
