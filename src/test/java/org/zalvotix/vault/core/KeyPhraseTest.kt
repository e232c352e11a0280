package org.zalvotix.vault.core

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class KeyPhraseTest {
    private val key = Base64.getEncoder().encodeToString(ByteArray(32) { it.toByte() })

    // The words people read to each other to check a shared key: the same key and user always
    // give the same five words from the EFF list, another user other words.
    @Test fun sameKeyAndUserGiveTheSameFiveWords() {
        val words = KeyPhrase.of("user-1", key)
        assertEquals(5, words.size)
        assertEquals(words, KeyPhrase.of("user-1", key))
        assertNotEquals(words, KeyPhrase.of("user-2", key))
    }
}
