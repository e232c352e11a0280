/*
 * Tests a backup export and a Bitwarden import. Each test registers a content Uri on the shadow
 * content resolver, starts the call on the model, answers the pending picker with that Uri, then
 * waits for the model's message. The export is checked for its header and for not holding the note
 * in plain text; the import is checked by the server's cipher count and the folder each item lands
 * in.
 */
package org.zalvotix.vault

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.until
import org.zalvotix.vault.core.LvaultKind
import org.zalvotix.Taps.answer
import stubs.launcher.Launcher

// Files go through MainActivity's document pickers, answered as the system picker would.
@RunWith(RobolectricTestRunner::class)
class BackupJobsTest {
    @get:Rule val rule = VaultServerRule()

    @Test fun saveALockedBackupFile() {
        val (m, v) = rule.joined()
        m.save(v, org.zalvotix.vault.core.VaultItem("", org.zalvotix.vault.core.Kind.NOTE, "Memo", notes = "secret words"))
        idle(m)
        val a = Launcher.start("vault")
        val doc = Uri.parse("content://files.example/backup.lvault")
        val out = ByteArrayOutputStream()
        // Whatever the app writes to doc lands in out, which is read back below.
        shadowOf(a.contentResolver).registerOutputStream(doc, out)
        // The call opens the save picker; nothing is written until answer hands it doc.
        m.saveBackupFile(LvaultKind.BOTH, null, null)
        answer(a, doc)
        until { m.savedMessage != null }
        assertEquals("Saved. Keep it somewhere safe.", m.savedMessage)
        val text = out.toString(Charsets.UTF_8)
        // The file starts with the LVAULT2 header and contains neither the note's name nor its
        // words, so the body is not plain text.
        assertTrue(text.startsWith("LVAULT2 "))
        assertFalse(text.contains("Memo") || text.contains("secret words"))
    }

    @Test fun importABitwardenExportWithItsFolders() {
        val (m, v) = rule.joined()
        val a = Launcher.start("vault")
        val doc = Uri.parse("content://files.example/bitwarden.json")
        // The export holds one login in folder f1 and one note with no folder.
        shadowOf(a.contentResolver).registerInputStream(doc, ByteArrayInputStream("""{"encrypted":false,
            "folders":[{"id":"f1","name":"Work"}],
            "items":[{"type":1,"name":"Mail","folderId":"f1","login":{"username":"ann","password":"pw","uris":[{"uri":"https://mail.example"}]}},
                     {"type":2,"name":"Memo","notes":"n"}]}""".toByteArray()))
        m.importBitwarden(v, null)
        answer(a, doc)
        until { m.copiesMessage != null }
        // Both items are new, so the message reads 2 imported and 0 already here.
        assertEquals("Imported 2 items, 0 already here.", m.copiesMessage)
        val account = rule.server.accounts.values.single()
        assertEquals(2, account.ciphers.size)
        // The vault's own id for Work is looked up by name instead of assuming f1; Mail lands in
        // it and Memo, which has no folderId, gets the empty id.
        val work = v.vault.folders().entries.single { it.value == "Work" }.key
        assertEquals(mapOf("Mail" to work, "Memo" to ""), v.items.associate { it.name to it.folderId })
    }
}
