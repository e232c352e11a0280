package org.zalvotix.vault

import android.app.Activity
import android.content.AttributionSource
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo
import org.zalvotix.Fresh
import org.zalvotix.admin.vpn.CallerFacts
import org.zalvotix.admin.vpn.EditionInfo
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWire
import org.zalvotix.vault.ui.ModelControl
import stubs.launcher.Launcher

// The vault's control provider, org.zalvotix.vault.control, and who it answers.
@RunWith(RobolectricTestRunner::class)
class ControlGateTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val provider = Robolectric.setupContentProvider(VaultControlProvider::class.java, VaultControl.AUTHORITY)

    companion object {
        /** Puts [pkg] on the phone under [uid], signed with [cert] (hex). */
        fun install(pkg: String, uid: Int, cert: String) {
            val signing = Shadow.newInstanceOf(SigningInfo::class.java)
            Shadow.extract<ShadowSigningInfo>(signing).setSignatures(arrayOf(Signature(cert)))
            val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
                signingInfo = signing
            })
            pm.setPackagesForUid(uid, pkg)
        }

        /** What [p] (a provider set up under [authority]) answers [pkg] calling from [uid], under "json". */
        fun call(p: android.content.ContentProvider, authority: String, pkg: String, uid: Int, method: String, json: String?): String? {
            ShadowBinder.setCallingUid(uid)
            return p.iContentProvider.call(AttributionSource.Builder(uid).setPackageName(pkg).build(), authority, method, json, null)
                .getString("json")
        }
    }

    private fun ask(pkg: String, uid: Int, json: String? = null): VaultReply =
        VaultWire.parseReply(call(provider, VaultControl.AUTHORITY, pkg, uid, "hello", json))!!

    /** Taps the button labelled [label] on [a]'s Compose screen. */
    private fun tap(a: Activity, label: String) {
        fun roots(v: View): List<RootForTest> = (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())
        fun find(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true) n
            else n.children.firstNotNullOfOrNull(::find)
        var n = roots(a.window.decorView).firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        while (n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent!!
        n.config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // An app not yet allowed is refused and its question waits in the vault's sheet;
    // "Not now" silences it. (Allowing it is stopped: see the README.) Another app posing as the
    // admin app is refused, and so is an app that asks as no edition.
    @Test fun theControlProviderRefusesAnUnknownCallerAndAsksAboutIt() {
        install("org.example.notes", 10077, "0a0b0c")
        val edition = VaultWire.request(VaultRequest(edition = EditionInfo("Notes", "org.example.notes", ask = true)))
        val first = ask("org.example.notes", 10077, edition)
        assertTrue(first.notAllowed)
        val sheet = Robolectric.buildActivity(AllowAppActivity::class.java,
            Intent(VaultControl.ACTION_ALLOW_APP).setPackage(ctx.packageName).putExtra("token", first.allowToken)).setup().get()
        assertTrue(Launcher.texts(sheet).any { it.startsWith("Allow ") && it.endsWith(" to use LibreVault?") })
        tap(sheet, "Not now")
        val again = ask("org.example.notes", 10077, edition)
        assertEquals(listOf(true, null, "declined"), listOf(again.notAllowed, again.allowToken, again.allowState))

        install("org.zalvotix.app", 10078, "0d0e0f")
        assertEquals("refused", ask("org.zalvotix.app", 10078).error)
        install("org.example.other", 10079, "010203")
        assertEquals("refused", ask("org.example.other", 10079).error)
    }

    // The admin app signed with its release certificate goes through the same door to the
    // answer. No key on this host signs as that release, so the door is handed the package
    // manager's answer for it, as the provider hands it AndroidFacts.
    @Test fun theAdminAppsOwnCertificateGoesThrough() {
        val released = object : CallerFacts {
            override fun packagesForUid(uid: Int) = if (uid == 10078) listOf(VaultControl.LP_PKG) else emptyList()
            override fun certsOf(pkg: String) = if (pkg == VaultControl.LP_PKG) setOf(VaultControl.LP_CERT.uppercase()) else emptySet()
        }
        val port = ModelControl(Fresh.vault())
        val door = AllowGate.door(ctx)
        val ok = VaultWire.parseReply(door.answer(VaultControl.LP_PKG, 10078, 1, released, "hello", null, { port }))!!
        assertTrue(ok.ok)
        val other = VaultWire.parseReply(door.answer(VaultControl.LP_PKG, 10079, 1, released, "hello", null, { port }))!!
        assertEquals("refused", other.error)
    }
}
