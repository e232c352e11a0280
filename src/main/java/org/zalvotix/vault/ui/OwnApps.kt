/*
 * Names the two own apps and decides whether a calling phone package is one of them. phone() finds
 * the app whose package equals the caller's, then requires that the uid holds exactly that package
 * and that one of its real signing certificates matches a pinned hash. Any failed check returns
 * null.
 */
package org.zalvotix.vault.ui

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.CallerFacts

/** Our own apps, and the check whether a calling phone package is one of them. */
object OwnApps {

    val ZALVOTIX = OwnApp(
        name = "ZalvoTix",
        phonePackage = "org.zalvotix.app",
        phoneCerts = Brand.certSha256,
        pcPackage = "zalvotix-desktop",
        pcProgram = "/opt/zalvotix-desktop/bin/ZalvoTix"
    )

    val LIBREVPN = OwnApp(
        name = "LibreVPN",
        phonePackage = "org.zalvotix.vpn",
        phoneCerts = Brand.data.vpnCertSha256,
        pcPackage = "librevpn",
        pcProgram = "/opt/librevpn/bin/librevpn"
    )

    val all: List<OwnApp> = listOf(ZALVOTIX, LIBREVPN)

    fun phone(
        callingPackage: String?,
        uid: Int,
        facts: CallerFacts,
        apps: List<OwnApp> = all
    ): OwnApp? {
        // A blank package name never matches, and a null callingPackage matches nothing.
        val app = apps.firstOrNull { entry ->
            entry.phonePackage.isNotBlank() && entry.phonePackage == callingPackage
        } ?: return null

        val packageNames = facts.packagesForUid(uid)
        // A uid shared by several packages is refused even if one of them is the caller.
        if (packageNames.size != 1 || packageNames[0] != callingPackage) {
            return null
        }

        // Accept only if one of the package's actual signing certificates matches a pinned hash.
        val signers = app.phoneCerts.filter { it.isNotBlank() }
        val realSigners = facts.certsOf(app.phonePackage)
        if (signers.isNotEmpty() && realSigners.any { signer ->
                signers.any { it.equals(signer, true) }
            }
        ) {
            return app
        }
        return null
    }
}
