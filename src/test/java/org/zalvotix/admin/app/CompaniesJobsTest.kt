package org.zalvotix.admin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.until
import org.zalvotix.admin.provider.ProviderCatalogue

// The companies' accounts as this app keeps them, with no company asked.
@RunWith(RobolectricTestRunner::class)
class CompaniesJobsTest {
    /** Types [number] and [label] on the connect screen of [key] and waits for the check. */
    private fun connect(c: Controller, key: String, number: String, label: String): DraftPhase {
        val hub = c.providers
        hub.open(key)
        assertEquals(key, (c.screen as Screen.ProviderConnect).id)
        hub.draft["account"] = number
        hub.draft[ProviderHub.LABEL] = label
        hub.checkAndSave(key)
        until("the check") { hub.phase != DraftPhase.CHECKING }
        return hub.phase
    }

    // A second Mullvad account needs a name of its own; it is renamed, then disconnected,
    // and the first stays connected.
    @Test fun aSecondAccountIsAddedRenamedAndDisconnected() {
        val c = Fresh.admin()
        assertEquals(DraftPhase.OK, connect(c, "mullvad", "1234 5678 9012 3456", ""))
        c.providers.addAccount("mullvad")
        val second = (c.screen as Screen.ProviderConnect).id
        assertEquals(DraftPhase.FAILED, connect(c, second, "6543210987654321", ""))
        assertEquals("Give this account a name first, so you can tell the accounts apart.", c.providers.message)
        assertEquals(DraftPhase.OK, connect(c, second, "6543210987654321", "Work"))
        assertEquals(listOf("mullvad", second), c.providers.accountsOf("mullvad"))
        assertEquals(mapOf("account" to "6543210987654321"), c.providers.stored(second))
        c.providers.rename(second, " Home ")
        assertEquals("Mullvad · Home", Fresh.admin().providers.displayName(second))
        val again = Fresh.admin()
        again.providers.disconnect(second)
        assertEquals(listOf("mullvad"), again.providers.accountsOf("mullvad"))
        assertEquals(null, again.providers.stored(second))
    }

    // Namecheap's sandbox and the preview companies are switched on, kept, and off again;
    // off sends Namecheap back where LP_BASES points it.
    @Test fun namecheapSandboxAndPreviews() {
        val c = Fresh.admin()
        val base = c.providers.bases["namecheap"]
        c.providers.setNamecheapSandbox(true)
        c.providers.setPreviews(true)
        val again = Fresh.admin()
        assertEquals(ProviderHub.SANDBOX, again.providers.bases["namecheap"])
        assertTrue(ProviderCatalogue.previews)
        again.providers.setNamecheapSandbox(false)
        again.providers.setPreviews(false)
        assertEquals(base, again.providers.bases["namecheap"])
        assertEquals(false to false, Fresh.admin().settings.let { it.namecheapSandbox to it.previewProviders })
    }

    // A connected company is asked about until its two-step login is ticked, and its
    // security page is where to turn it on.
    @Test fun aCompanysTwoStepLoginIsRecorded() {
        val c = Fresh.admin()
        connect(c, "mullvad", "1234567890123456", "")
        val twoStep = c.pair.twoStep
        assertEquals(listOf("mullvad"), twoStep.companiesToCheck())
        twoStep.tickCompany("mullvad", true)
        twoStep.tickCompany("mullvad", true)
        assertEquals(listOf("mullvad"), Fresh.admin().settings.companyTwoStep)
        assertEquals(emptyList<String>(), c.pair.twoStep.companiesToCheck())
        assertEquals("https://mullvad.net/en/account", TwoStepHub.pageFor("mullvad"))
    }
}
