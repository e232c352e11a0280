package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

// What the vault holds for the site on screen. A locked vault and an empty one are told apart.
sealed interface FillLookup {
    class Matches(val logins: List<VaultWebLogin>) : FillLookup
    object Locked : FillLookup
    /**
     * Also what SecretsFillVault returns when no secrets are reachable.
     */
    object Absent : FillLookup
    object Failed : FillLookup
}
