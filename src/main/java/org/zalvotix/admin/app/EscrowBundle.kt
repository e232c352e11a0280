package org.zalvotix.admin.app

/** The decrypted content of one escrow copy: its id and the secrets it holds. */
class EscrowBundle(val id: String, val items: List<EscrowItem>)
