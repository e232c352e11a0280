package org.zalvotix.admin.ui

import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import stubs.launcher.Launcher

// Remove a server (78), from the app's start. A server added by hand has no sign-in, key or private
// network of this device's to take back, so only the local part runs, and no server need answer.
// LibreVault's part, forgetting its keys for the server, waits for LibreVault.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoveServerJobsTest {
    @Test fun aServerAddedByHandIsForgottenAfterAsking() {
        val c = Fresh.adminPastGates()
        val s = Server(newId(), "box", host = "127.0.0.1", sshPort = ServerSocket(0).use { it.localPort }, sshUser = "admin")
        c.upsert(s)
        val a = Launcher.start("admin")
        tap(a, "box")
        tap(a, "More for box")
        tap(a, "Remove from this app")
        shows(a, "Remove box?")
        tap(a, "Remove")
        shows(a, "box was removed.")
        shows(a, "Forget box on this computer")
        tap(a, "Done")
        assertEquals(emptyList<Server>(), c.servers.toList())
        // LibreVault, which isn't on this host, is to forget it too: that waits in a queue for it.
        assertEquals(listOf(s.id), c.settings.vaultForgetPending)
        c.removal.tick()
        assertEquals(listOf(s.id), c.settings.vaultForgetPending)
        assertEquals(emptyList<Server>(), Fresh.admin().servers.toList())
    }
}
