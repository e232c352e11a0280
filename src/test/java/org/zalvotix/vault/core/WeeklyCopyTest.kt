package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WeeklyCopyTest {
    private val day = 24L * 60 * 60 * 1000
    private val now = 100 * day

    @Test fun aCopyIsDueWhenNoneEverSucceededOrAWeekHasPassed() {
        assertTrue(WeeklyCopy.due(0, now))
        assertTrue(WeeklyCopy.due(now - 7 * day, now))
        assertFalse(WeeklyCopy.due(now - 7 * day + 1, now))
    }

    // Forcing skips the setting and the week, but never the missing password.
    @Test fun tickMakesACopyOnlyWhenEnabledAndDueOrForced() {
        val made = WeeklyResult(now, 1, null)
        val passwords = mutableListOf<String>()
        val make = { p: String -> passwords += p; made }
        assertNull(WeeklyCopy.tick("pw", enabled = false, lastGoodMs = 0, nowMs = now, force = false, make = make))
        assertNull(WeeklyCopy.tick("pw", enabled = true, lastGoodMs = now - day, nowMs = now, force = false, make = make))
        assertNull(WeeklyCopy.tick(null, enabled = true, lastGoodMs = 0, nowMs = now, force = true, make = make))
        assertEquals(made, WeeklyCopy.tick("pw", enabled = true, lastGoodMs = 0, nowMs = now, force = false, make = make))
        assertEquals(made, WeeklyCopy.tick("pw", enabled = false, lastGoodMs = now - day, nowMs = now, force = true, make = make))
        assertEquals(listOf("pw", "pw"), passwords)
    }
}
