package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.ServerVault

// A linked server paired with its vault and a member flag.
class ProbeLinkedAsk(val s: VaultLinkServer, val vault: ServerVault, val member: Boolean)
