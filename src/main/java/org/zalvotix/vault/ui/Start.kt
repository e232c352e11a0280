/*
 * Lists a closed set of start states as singleton objects, so a when over Start can be exhaustive
 * without an else branch.
 */
package org.zalvotix.vault.ui

sealed class Start {
    object Connecting : Start()
    object JoinForm : Start()
    object Form : Start()
    object MainPassword : Start()
    object JoinMain : Start()
    object JoinWaiting : Start()
    object ServerMain : Start()
    object RestoreMain : Start()
    object RestoreLink : Start()
    object Creating : Start()
    object Found : Start()
    object NotInvited : Start()
    object Unreachable : Start()
}
