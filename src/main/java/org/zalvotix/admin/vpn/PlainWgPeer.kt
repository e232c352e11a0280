/*
 * One interface whose config names the key, as built by PlainWg.parseFind.
 */
package org.zalvotix.admin.vpn

class PlainWgPeer(val iface: String, val live: Boolean, val serverPublicKey: String?)
