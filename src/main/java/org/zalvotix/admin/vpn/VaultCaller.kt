package org.zalvotix.admin.vpn

object VaultCaller {

    /** Would this caller be allowed to call LP's control authority at all?
     *  Same question, same mechanics - pass `facts` through. */
    fun allow(
        callingPackage: String?, uid: Int, facts: CallerFacts,
        pkg: String = VaultControl.LP_PKG, cert: String = VaultControl.LP_CERT,
    ): Boolean = ControlCaller.allow(callingPackage, uid, facts, pkg, cert)

    /**
     * False whenever the Vault package or the expected cert is blank. Fingerprints compare
     * case-insensitively, and only the configured Vault package name can match.
     */
    fun isVault(pkg: String?, facts: CallerFacts, cert: String = VaultControl.VAULT_CERT): Boolean =
        VaultControl.VAULT_PKG.isNotBlank() && cert.isNotBlank() && pkg == VaultControl.VAULT_PKG &&
            facts.certsOf(VaultControl.VAULT_PKG).any { it.lowercase() == cert.lowercase() }
}
