package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SavedCopyTest {
    @Test fun aBackupFileIsWrittenAndReadBackOnlyWithItsPassword() {
        val copy = SavedCopy(1000)
        val servers = listOf(SavedServer("Home", listOf("https://home.example"), "me@home.example", "pw",
            listOf(VaultItem("i1", Kind.LOGIN, "Mail", secret = "hunter2", folderId = "f1")), mapOf("f1" to "Work")))
        val text = copy.write(servers, "file password")
        val back = copy.read(text, "file password")!!
        assertEquals("Home", back.single().name)
        assertEquals("pw", back.single().password)
        assertTrue(back.single().items.single().sameContent(servers.single().items.single()))
        assertEquals(mapOf("f1" to "Work"), back.single().folders)
        assertNull(copy.read(text, "wrong password"))
    }
}
