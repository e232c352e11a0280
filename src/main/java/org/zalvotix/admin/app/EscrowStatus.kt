/*
 * Holds the escrow state, stored item count and key registration flag.
 */
package org.zalvotix.admin.app

class EscrowStatus(val state: String, val items: Int, val keyRegistered: Boolean)
