package org.zalvotix.admin.install

/**
 *  Every install step, by id, and the order of a server's setup.
 */
object Steps {
    /**
     * ServerChecks.all is appended, so those steps can be looked up in byId too; when two steps
     * share an id, associateBy keeps the later one.
     */
    val all: List<InstallStep> = listOf(
        ReachStep, CompanyStep, BuyStep, PickStep, KeyStep,
        ReinstallStep, EncryptStep, UnlockStep,
        InstallLpStep, PairStep, LookStep, HardenStep, SshVpnStep,
        DomainStep, DevicesStep, BackupsStep, ConnectStep,
        BackupServerInstallStep, HostingCompanyStep, DomainCompanyStep,
        WebAddressStep,
    ) + ServerChecks.all

    /** Every step, keyed by its id. */
    val byId: Map<String, InstallStep> = all.associateBy { it.id }

    /** The steps of a server's setup, in the order they go. */
    val setupOrder: List<InstallStep> = listOf(
        ReachStep, KeyStep, EncryptStep, UnlockStep, UnlockSavedStep,
        BackupServerInstallStep, InstallLpStep, PairStep,
        HardenStep, SshVpnStep, KeyHygieneStep, WebAddressStep, HostingCompanyStep, DevicesStep, VpnSavedStep, BackupsStep, ConnectStep,
    )
}
