package org.zalvotix.admin.oneapp

/** Result of redeeming a person invite. [ssh] holds the SSH grant, if one came with it. */
class InviteRedeemed(val redeemed: Redeemed, val vpn: InviteVpn?, val dashboardUrl: String?, val ssh: RedeemedSsh? = null)
