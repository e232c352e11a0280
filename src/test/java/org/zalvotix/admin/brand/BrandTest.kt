package org.zalvotix.admin.brand

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BrandTest {
    // The blanked key and delimiter stay blank: the values load, and no partner record splits into its fields.
    @Test fun theBrandLoadsWithNoPartners() {
        assertEquals("org.zalvotix.app", Brand.packageId)
        assertTrue(Brand.partners.isEmpty())
        assertTrue(Brand.data.partnerPackages == setOf("org.zalvotix.vpn"))
    }
}
