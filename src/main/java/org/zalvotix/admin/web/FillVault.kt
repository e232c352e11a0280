package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

// Where the fill flow reads logins and codes.
interface FillVault {
    // What the vault holds for this site.
    fun logins(site: String): FillLookup

    // The credentials of one login.
    fun credentials(site: String, id: String): VaultWebLogin?

    // A one-time code for one login.
    fun code(site: String, id: String): String?
}
