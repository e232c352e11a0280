package org.zalvotix.admin.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebView
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.Date
import javax.security.auth.x500.X500Principal
import org.bouncycastle.x509.X509V1CertificateGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.allow
import org.zalvotix.Taps.answer
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.app.Controller
import stubs.launcher.Launcher

// A server's panel in a page of its own, and its self-signed certificate trusted (32).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class WebPanelJobsTest {
    @get:Rule val stand = ManagedServerRule()

    // The ZalvoTix address typed on the edit screen shows on the overview and opens the panel. This host's WebView
    // loads no page, so the test reports, as the engine would, the self-signed certificate the address shows.
    @Test fun aPanelOpensInAPageAndItsSelfSignedCertificateIsTrusted() {
        val c = Fresh.adminPastGates()
        val a = panel(c)
        assertEquals("https://127.0.0.1:8443", shadowOf(page(a)).lastLoadedUrl)
        val cert = selfSigned()
        assertEquals(false, certificate(page(a), cert))
        shows(a, "Trust this certificate?")
        tap(a, "Trust")
        val fp = MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString("") { "%02x".format(it) }
        assertEquals(fp, c.servers.single().webPins["https://127.0.0.1:8443"])
        assertTrue(certificate(page(a), cert))
    }

    // The page's file input asks for a file: the system's picker opens with the page's own chooser intent and the file picked goes back to the page.
    @Test fun aFileInputsChooserReachesTheSystemPickerAndGetsTheFilePicked() {
        val a = panel(Fresh.adminPastGates())
        var got: List<Uri>? = null
        val input = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
        }
        assertTrue(shadowOf(page(a)).webChromeClient.onShowFileChooser(page(a), { got = it?.toList() }, input))
        assertEquals("image/*", answer(a, Uri.parse("content://docs/photo")).type)
        assertEquals(listOf(Uri.parse("content://docs/photo")), got)
    }

    // The server's own page asks for the camera: Android is asked for it, and once it grants it the page has it.
    @Test fun aCameraRequestFromTheServerIsGrantedOnceAndroidGrantsIt() {
        val a = panel(Fresh.adminPastGates())
        var granted: List<String>? = null
        shadowOf(page(a)).webChromeClient.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse("https://127.0.0.1:8443/")
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources.toList() }
            override fun deny() { granted = emptyList() }
        })
        assertEquals(listOf(Manifest.permission.CAMERA), allow(a))
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted)
    }

    // A link on the panel that names a user before the server's own address is tapped: it is the server's page, so it stays in the app.
    @Test fun aTappedLinkWithAUserNameOnTheServersOwnAddressStaysInThePage() {
        val a = panel(Fresh.adminPastGates())
        val link = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://admin@127.0.0.1:8443/apps")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        assertFalse(shadowOf(page(a)).webViewClient.shouldOverrideUrlLoading(page(a), link))
    }

    /** The app started on the stand-in's page, with its ZalvoTix address typed on the edit screen, and the panel opened from its chip. */
    private fun panel(c: Controller): Activity =
        stand.page(c, stand.entry().copy(webUrl = "https://127.0.0.1:8443")).also { a ->
            tap(a, "127.0.0.1:8443")
            shows(a, "box · ZalvoTix")
        }

    /** The WebView of the page on screen: drawn last, above the panel kept warm behind it. */
    private fun page(a: Activity): WebView {
        fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(a.window.decorView).filterIsInstance<WebView>().last()
    }

    /** The engine meeting [cert] on the page: whether the page's client lets it through. */
    private fun certificate(web: WebView, cert: X509Certificate): Boolean {
        var proceeded = false
        val handler = object : SslErrorHandler() {
            override fun proceed() { proceeded = true }
            override fun cancel() {}
        }
        shadowOf(web).webViewClient.onReceivedSslError(web, handler, SslError(SslError.SSL_UNTRUSTED, SslCertificate(cert), shadowOf(web).lastLoadedUrl))
        Launcher.settle(500)
        return proceeded
    }

    @Suppress("DEPRECATION")
    private fun selfSigned(): X509Certificate {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val name = X500Principal("CN=127.0.0.1")
        return X509V1CertificateGenerator().run {
            setSerialNumber(BigInteger.ONE); setIssuerDN(name); setSubjectDN(name); setPublicKey(keys.public)
            setNotBefore(Date()); setNotAfter(Date(System.currentTimeMillis() + 86_400_000)); setSignatureAlgorithm("SHA256withECDSA")
            generate(keys.private)
        }
    }
}
