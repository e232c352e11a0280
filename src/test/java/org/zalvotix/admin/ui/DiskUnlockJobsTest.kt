package org.zalvotix.admin.ui

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import java.io.File
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.ManagedServerRule.Companion.USER
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts
import org.zalvotix.Taps.type
import org.zalvotix.admin.model.Unlock
import org.zalvotix.until
import stubs.launcher.Launcher

// The disk unlock's jobs, from the app's start, with the SSH stand-in (stubs/sshserver) as the
// server's unlock port: the unlock address's new identity refused or trusted (36), and saving the
// disk password (37), which asks for LibreVault first.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskUnlockJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }
    private val unlock by lazy { Unlock(host = "127.0.0.1", port = stand.server.port, user = USER) }

    // 36: the server's own port is shut and only its unlock port answers, so the app's first check
    // posts the phone's notice, whose Unlock opens the card on the server's page. The unlock address's
    // key is new: Cancel records nothing; Trust and continue records it and goes on to the unlock,
    // whose tool the stand-in hasn't.
    @Test fun theUnlockAddresssNewIdentityIsRefusedThenTrusted() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val shut = ServerSocket(0).use { it.localPort }
        val a = stand.start(c, stand.entry().copy(sshPort = shut, unlock = unlock))
        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        fun notice() = notices.allNotifications.firstOrNull { it.extras.getCharSequence("android.title") == "box is waiting to be unlocked" }
        until("the notice") { Launcher.settle(100); notice() != null }
        notice()!!.actions.single { it.title == "Unlock" }.actionIntent.send()
        shows(a, "Unlock box")
        fun unlock() {
            type(a, 0, "disk password")
            tap(a, "Unlock")
            shows(a, "New server identity")
        }
        unlock()
        assertTrue(texts(a).any { it.startsWith("SHA256:") })
        val known = File(c.p.launcher.knownHostsUnlockPath())
        tap(a, "Cancel")
        shows(a, "Disk password")
        assertFalse(known.exists())
        unlock()
        tap(a, "Trust and continue")
        shows(a, "cryptroot-unlock: command not found", part = true)
        assertTrue(known.readText().startsWith("[127.0.0.1]:${stand.server.port} "))
    }

    // 37: the server's Access card (Settings › Servers and keys) has its disk password's Fix, which
    // opens the save sheet; with no LibreVault on this host the sheet asks for it and saves nothing.
    @Test fun savingTheDiskPasswordAsksForLibreVault() {
        val s = stand.entry().copy(unlock = unlock)
        val a = stand.start(c, s)
        // Notifications aren't allowed yet on a new phone: Settings counts that.
        tap(a, "Settings, 1 thing to do")
        tap(a, "Servers and keys")
        tap(a, "box")
        shows(a, "Disk encryption password")
        tap(a, "Fix")
        shows(a, "LibreVault keeps your disk password. It isn't installed.")
        assertEquals(s.id, c.diskUnlock.saving)
    }
}
