package org.zalvotix.admin.vpn

/** A WireGuard keypair, both ends base64. */
class WgKeys(val privateKey: String, val publicKey: String)
