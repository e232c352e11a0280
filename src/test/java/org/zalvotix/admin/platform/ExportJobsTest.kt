/*
 * Drives export and import end to end under Robolectric. Launcher starts the activity that lends
 * the document picker, and Taps.answer completes each picker request with a content URI that the
 * shadow resolver maps to a stream the test holds. Export writes a plain and a sealed file; import
 * then reads the sealed bytes back with a wrong and then the right passphrase.
 */
package org.zalvotix.admin.platform

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server
import org.zalvotix.Taps.answer
import stubs.launcher.Launcher

// Export and import through the system's document picker, as AdminActivity lends it.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExportJobsTest {
    /**
     * The shadow content resolver is where each content URI is bound to an output stream or an
     * input supplier.
     */
    private val resolver = shadowOf(RuntimeEnvironment.getApplication().contentResolver)

    // Servers and a company go out with and without their keys; brought back into an empty app,
    // the keys open only with the passphrase.
    @Test fun exportAndImportWithAndWithoutKeys() {
        val c = Fresh.admin()
        val a = Launcher.start("admin")
        c.upsert(Server("s1", "web"))
        val work = ProviderAccount("a1", "Work")
        // The account is saved with its three keys, so the export has secrets to leave out or
        // seal.
        c.saveAccount(work, OvhKeys("ak", "as", "ck"))
        val plain = ByteArrayOutputStream()
        val sealed = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.parse("content://docs/plain"), plain)
        resolver.registerOutputStream(Uri.parse("content://docs/sealed"), sealed)
        // The second argument of exportTo chooses whether keys go out; the plain export has no
        // passphrase.
        c.p.files.pickSave("servers.zalvotix.json") { p -> c.exportTo(p!!, false, "") }
        // answer returns the intent the activity launched, here a create-document request, and
        // hands the URI back to the callback.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, answer(a, Uri.parse("content://docs/plain")).action)
        c.p.files.pickSave("servers.zalvotix.json") { p -> c.exportTo(p!!, true, "correct horse") }
        answer(a, Uri.parse("content://docs/sealed"))
        // The plain file names the server but has no secrets object.
        assertTrue(plain.toString().contains("\"web\"") && !plain.toString().contains("\"secrets\":{"))

        // Account and servers are removed, so the import starts from nothing.
        c.deleteAccount(work)
        c.servers.clear()
        val back = Uri.parse("content://docs/back")
        resolver.registerInputStreamSupplier(back) { sealed.toByteArray().inputStream() }
        c.p.files.pickOpen { p -> c.importFrom(c.readExport(p!!)!!, "wrong") }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, answer(a, back).action)
        // A wrong passphrase shows a notice and imports nothing, not even the server.
        assertEquals("Wrong passphrase", c.notice?.text)
        assertTrue(c.servers.isEmpty())
        c.p.files.pickOpen { p -> c.importFrom(c.readExport(p!!)!!, "correct horse") }
        answer(a, back)
        assertEquals(listOf("web"), Fresh.admin().servers.map { it.name })
        // With the right passphrase the keys come back equal to those saved.
        assertEquals(OvhKeys("ak", "as", "ck"), c.keysOf(c.accounts.single()))
    }
}
