package org.zalvotix.admin.demo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.platform.AndroidPlatform
import org.zalvotix.admin.platform.JvmCrypto

@RunWith(RobolectricTestRunner::class)
class DemoPlatformTest {
    // The demo controller, made as AdminActivity makes it under LP_DEMO, holds the demo's servers, shown reachable.
    @Test fun theDemoHoldsItsServers() {
        val c = DemoPlatform.controller(JvmCrypto, AndroidPlatform.device())
        assertTrue(c.demo)
        assertEquals(listOf("Web server", "Backup server"), c.servers.map { it.name })
        assertTrue(c.servers.all { c.reach[it.id] == Reach.ONLINE })
    }
}
