package org.zalvotix.admin.ui

import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts

// Free disk space (39), from the app's start: the overview's Disk tile, against the SSH stand-in
// (stubs/sshserver), which hasn't the product's own disk tool.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DiskSpaceJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // On a server that runs the product's tools the tile opens Disk space: the disks the status
    // script read, and no clean-up list, as `zalvotix disk` isn't there to give one.
    @Test fun theDiskTileOpensDiskSpaceWithTheDisksTheStatusRead() {
        val a = stand.page(c, stand.entry().copy(runsZalvoTix = true))
        tap(a, "Disk")
        shows(a, "Disk space")
        shows(a, "Couldn't read what fills the disk.")
        assertTrue(texts(a).any { it.startsWith("/ · ") })
    }

    // A plain server's tile opens its Health section instead.
    @Test fun aPlainServersDiskTileOpensHealth() {
        val a = stand.page(c)
        tap(a, "Disk")
        shows(a, "Health")
        shows(a, "% full", part = true)
    }
}
