/*
 * Models the fill flow's states as a closed set: None and Unlock carry nothing, and every other
 * state names the login it concerns.
 */
package org.zalvotix.admin.web

import org.zalvotix.admin.vpn.VaultWebLogin

// Where the fill flow is.
sealed interface FillBar {
    object None : FillBar
    object Unlock : FillBar
    class Announce(val login: VaultWebLogin) : FillBar
    class Pick(val logins: List<VaultWebLogin>) : FillBar  // several candidates to choose from
    class Working(val login: VaultWebLogin) : FillBar
    class Next(val login: VaultWebLogin) : FillBar
    class NeedCode(val login: VaultWebLogin) : FillBar
    /**
     * others holds further logins alongside the one that signed in.
     */
    class SignedIn(val login: VaultWebLogin, val others: List<VaultWebLogin>) : FillBar
    class Trouble(val login: VaultWebLogin, val text: String) : FillBar
}
