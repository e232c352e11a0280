package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class GeneratorTest {
    // Three classes in three characters: each one must be planted exactly once.
    @Test fun everyChosenClassAppearsAndNoOtherDoes() {
        repeat(50) {
            val p = Generator.characters(3)
            assertTrue(p, p.any { it.isLowerCase() } && p.any { it.isUpperCase() } && p.any { it.isDigit() })
        }
        val digits = Generator.characters(40, upper = false, lower = false, digits = true)
        assertTrue(digits, digits.all { it.isDigit() })
        val none = Generator.characters(40, upper = false, lower = false, digits = false)
        assertTrue(none, none.all { it.isLowerCase() })
        val long = Generator.characters(128)
        assertTrue(long, long.none { it in "lIO01" })
    }

    @Test fun lengthStaysBetweenTheClassCountAnd128() {
        assertEquals(3, Generator.characters(1).length)
        assertEquals(20, Generator.characters(20).length)
        assertEquals(128, Generator.characters(1000).length)
    }
}
