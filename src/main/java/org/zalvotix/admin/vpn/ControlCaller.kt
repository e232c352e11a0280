package org.zalvotix.admin.vpn

import java.util.Locale

/**
 * Trusted-caller allowlist for the CONTROL surface: only our own ZalvoTix shell, a POSITIVE
 * grant backed by THREE fail-CLOSED checks — the declared calling package, the UID→package
 * binding, AND the signing cert. Any miss → rejected.
 *
 * Pure for JVM unit tests via the [CallerFacts] seam.
 */
object ControlCaller {

    /**
     * The per-operation positive grant for the control surface; `true` only when all checks hold.
     * Any miss FAILS CLOSED.
     */
    fun allow(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        pkg: String = VpnControl.LP_PKG,
        cert: String = VpnControl.LP_CERT,
    ): Boolean {
        // 1) Identity (declared, untrusted in substance) must be our own ZalvoTix shell.
        if (callingPackage.isNullOrBlank() || callingPackage != pkg) return false
        // A blank pinned cert rejects every caller rather than being compared against whatever
        // certsOf returns.
        if (cert.isBlank()) return false
        // 2) UID→package binding: the caller's UID resolves to EXACTLY our package — a
        //    declared `callingPackage` can't lie about a UID this contradicts.
        val pkgs = facts.packagesForUid(uid)
        // A UID shared by several packages is rejected even when ours is among them.
        if (pkgs.size != 1 || pkgs[0] != pkg) return false
        // 3) Signing proof: our package is signed by the expected cert. Fail-closed if the cert
        //    can't be confirmed.
        val certs = facts.certsOf(pkg)
        // The comparison ignores case on both sides, and an empty cert list yields false.
        return certs.any { it.lowercase(Locale.ROOT) == cert.lowercase(Locale.ROOT) }
    }

    /**
     * Is [pkg] the VPN provider app? A **signing-cert** identity check — NOT a package name alone:
     * a package calling us with the right name but a different cert is rejected, like [allow].
     * Fail-closed when:
     *   1. [VpnControl.VPN_PKG] is blank;
     *   2. [cert] is blank;
     *   3. the caller package isn't [VpnControl.VPN_PKG];
     *   4. the package's signing cert can't be confirmed ([CallerFacts] returns empty, or no match).
     */
    fun isVpnApp(
        pkg: String?,
        facts: CallerFacts,
        cert: String = VpnControl.VPN_CERT,
    ): Boolean {
        // Both pins must be set before any package can qualify.
        if (VpnControl.VPN_PKG.isBlank() || cert.isBlank()) return false // fail-closed: pins unset
        if (pkg != VpnControl.VPN_PKG) return false
        // Certs are fetched for the pinned name, which is already confirmed equal to pkg, and
        // matching ignores case.
        return facts.certsOf(VpnControl.VPN_PKG).any { it.lowercase(Locale.ROOT) == cert.lowercase(Locale.ROOT) }
    }
}
