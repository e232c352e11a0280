package org.zalvotix.admin.app

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

// The safety section's what-if, over the servers this app holds.
@RunWith(RobolectricTestRunner::class)
class SafetyJobsTest {
    // Losing a company takes its server and leaves the other to work from; another company is
    // named by its client area's host.
    @Test fun whatIfACompanyGoes() {
        val c = Fresh.admin()
        c.upsert(Server("a", "web", provider = Provider(ProviderType.HETZNER)))
        c.upsert(Server("b", "db", provider = Provider(ProviderType.OTHER, clientAreaUrl = "https://www.host.example/panel")))
        assertEquals(listOf("Hetzner", "host.example"), c.safety.companies())
        val out = c.safety.outcome("hetzner")
        assertEquals(listOf("web") to listOf("db"), out.lose to out.keep)
        assertEquals("You would still have db to work from.", out.sentences.first())
        assertEquals(listOf("no-offsite"), c.safety.findings().map { it.id })
    }
}
