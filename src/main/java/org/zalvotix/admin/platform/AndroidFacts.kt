package org.zalvotix.admin.platform

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest
import org.zalvotix.admin.vpn.CallerFacts

/**
 * android [CallerFacts] backed by PackageManager: a uid resolves to the packages it shares,
 * each carrying its signing-cert SHA-256 fingerprints. Errors yield empty results.
 */
class AndroidFacts(private val ctx: Context) : CallerFacts {

    override fun packagesForUid(uid: Int): List<String> = try {
        // An unknown uid gives a null array, which becomes an empty list.
        ctx.packageManager.getPackagesForUid(uid)?.toList() ?: emptyList()
    } catch (_: Exception) { emptyList() }

    @Suppress("DEPRECATION") // GET_SIGNATURES / signatures are used only below API 28
    override fun certsOf(pkg: String): Set<String> = try {
        val pm = ctx.packageManager
        val sigs: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the current signers of the APK are read; below that the legacy
            // signatures field is used.
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures
        }
        // Each certificate becomes 64 lowercase hex characters with no separators. "%02x" formats
        // a negative byte as its unsigned value, so 0xFF gives "ff".
        sigs?.map { sig ->
            MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
                .joinToString("") { "%02x".format(it) }
        }?.toSet() ?: emptySet()
    } catch (_: Exception) { emptySet() }
}
