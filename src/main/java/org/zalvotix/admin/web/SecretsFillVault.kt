/*
 * Adapts LibreVaultSecrets to FillVault, passing each call's site, id and the current host set
 * straight through.
 */
package org.zalvotix.admin.web

import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.vpn.VaultWebLogin

// The real vault, reached through secrets. Every method asks again.
class SecretsFillVault(
    private val hosts: () -> Set<String> = { emptySet() },
    private val secrets: () -> LibreVaultSecrets?,
) : FillVault {
    override fun logins(site: String): FillLookup {
        // Missing secrets and a null lookup both become Absent.
        val secrets = secrets() ?: return FillLookup.Absent
        return secrets.webLogins(site, hosts()) ?: FillLookup.Absent
    }

    // Both return null when secrets are unavailable.
    override fun credentials(site: String, id: String) = secrets()?.webCredentials(site, id, hosts())

    override fun code(site: String, id: String) = secrets()?.webCode(site, id, hosts())
}
