/*
 * Names each destination the client can show in one session as a sealed hierarchy, so a when over
 * Screen can be checked for every case. Objects carry no data and are single shared instances,
 * while classes carry the ids their screen needs; ShareScreen and SharingScreen in this package
 * also extend it.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind

// Where the client is within one session.

sealed class Screen {
    object Home : Screen()
    class AddServer(val first: Boolean) : Screen()
    class Folders(val id: String) : Screen()
    class Item(val id: String, val itemId: String) : Screen()
    class AddMachine(val id: String) : Screen()
    object SetUpKeyring : Screen()
    object Locked : Screen()
    object ChangeMain : Screen()
    object ChangeAll : Screen()
    class ChangeServer(val id: String) : Screen()
    object Settings : Screen()
    object AutoLock : Screen()
    object Pin : Screen()
    object RecoveryKey : Screen()
    object Copies : Screen()
    object OtherDevices : Screen()
    object OpenFile : Screen()
    object BackupServer : Screen()
    class EditItem(val id: String, val itemId: String?, val kind: Kind) : Screen()
    class JoinAccount(val id: String) : Screen()
    class Server(val id: String) : Screen()
    object NeverSites : Screen()
    object AllowedApps : Screen()
}
