package org.zalvotix.admin.ui

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.CompaniesRule
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type
import org.zalvotix.until
import stubs.companies.Namecheap

// From the app's start: shop.com, whose records Namecheap's stand-in keeps, on the managed server's
// stand-in; its records under Settings › Web addresses › shop.com › Records.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DomainRecordsJobsTest {
    @get:Rule val companies = CompaniesRule()
    @get:Rule val stand = ManagedServerRule()

    @Test fun aRecordIsAddedAndThenRemovedEachAfterItsPreview() {
        val nc: Namecheap = companies.company("namecheap")
        // The key and the allowed address set here are the same values the provider draft is given
        // below as apiKey and clientIp.
        nc.apiKey = "0123456789abcdef0123456789abcdef"
        nc.allowedIps += "203.0.113.7"
        val shop = nc.domain("shop.com", LocalDate.of(2024, 3, 1)).apply { hosts = listOf(Namecheap.Host("@", "A", "203.0.113.10", "", 1800)) }
        val c = Fresh.adminPastGates()
        c.providers.draft.putAll(mapOf("apiUser" to "me", "apiKey" to nc.apiKey, "clientIp" to "203.0.113.7"))
        c.providers.checkAndSave("namecheap")
        // The inventory is read after the check, so this polls until an entry keyed "namecheap"
        // appears before the domain page is opened.
        until("shop.com to be read") { c.domains.inventory["namecheap"] != null }
        c.pair.twoStep.tickCompany("namecheap", true)
        val a = stand.domainPage(c, "shop.com")
        for (t in listOf("Records", "Add a record")) tap(a, t)
        type(a, 0, "www")
        // Fields are typed by position on the add form: 0 takes the name and 3 the address.
        type(a, 3, "203.0.113.20")
        tap(a, "Preview")
        shows(a, "Add www A 203.0.113.20")
        tap(a, "Apply")
        shows(a, "Done. A backup of the old records is kept on this device.")
        assertEquals(listOf("@ A 203.0.113.10", "www A 203.0.113.20"), shop.hosts.map { "${it.name} ${it.type} ${it.address}" })
        tap(a, "Remove www A")
        shows(a, "Remove www A")
        tap(a, "Apply")
        until("www to go") { shop.hosts.size == 1 }
        shows(a, "Done. A backup of the old records is kept on this device.")
    }
}
