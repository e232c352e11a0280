package org.zalvotix.admin.ui

import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.tap
import org.zalvotix.until

// Disk space with the product's own tool on the SSH stand-in (stubs/sshserver/zalvotix), from the app's start:
// clearing space by itself turned on (39).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskToolJobsTest {
    @get:Rule val stand = ManagedServerRule(tools = true)
    private val c by lazy { Fresh.adminPastGates() }

    // 39: the Disk tile opens Disk space, where Clear space by itself asks first; Turn on sets it on the server.
    @Test fun clearingSpaceByItselfIsTurnedOnFromTheDiskPage() {
        val a = stand.page(c, stand.entry().copy(runsZalvoTix = true))
        tap(a, "Disk")
        tap(a, "Clear space by itself")
        tap(a, "Turn on")
        until("auto-clean on the server") { File(stand.server.home, ".zalvotix/config").readText().contains("CFG_DISK_AUTO_CLEAN=automatic") }
    }
}
