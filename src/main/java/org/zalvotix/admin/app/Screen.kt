/*
 * Defines a closed set of screen destinations. Screens that need no data are singleton objects,
 * and the rest are classes carrying the id, name or record they need. Because the hierarchy is
 * sealed, a when over Screen can be exhaustive, so adding a subtype makes every such when handle
 * it. These are plain classes, not data classes, so two instances with equal arguments are not
 * equal and compare by identity.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.Server

sealed class Screen {
    object Home : Screen()
    object Wizard : Screen()
    object Dashboard : Screen()
    object Dashboards : Screen()
    class Account(val account: ProviderAccount?) : Screen()
    object Providers : Screen()
    object ConnectOvh : Screen()
    class ProviderConnect(val id: String) : Screen()
    object ImportOvh : Screen()
    object ImportSsh : Screen()
    object BuyDomain : Screen()
    object DomainGuide : Screen()
    object Settings : Screen()
    class SettingsPage(val page: String) : Screen()
    object Invite : Screen()
    object Networks : Screen()
    class ServerNetwork(val serverId: String) : Screen()
    class NetworkView(val id: String) : Screen()
    object Alerts : Screen()
    object Notices : Screen()
    /**
     * serverId defaults to null, so NeedsYou() can be built without naming a server.
     */
    class NeedsYou(val serverId: String? = null) : Screen()
    object Doors : Screen()
    class DomainView(val name: String) : Screen()
    class DomainPart(val name: String, val part: String) : Screen()
    class DomainMove(val name: String, val to: String) : Screen()
    class DiskSpace(val serverId: String) : Screen()
    class MoveServer(val serverId: String) : Screen()
    /**
     * serverId defaults to an empty string rather than null, so the field is never null.
     */
    class RestoreServer(val serverId: String = "") : Screen()
    class DiskGrow(val serverId: String) : Screen()
    class RenewDisk(val serverId: String) : Screen()
    class VaultCopy(val serverId: String) : Screen()
    class VaultJoin(val serverId: String) : Screen()
    class VaultMove(val serverId: String) : Screen()
    class TidyBackups(val serverId: String) : Screen()
    class ChoosePassword(val serverId: String) : Screen()
    class Edit(val server: Server?) : Screen()
    class Tool(val serverId: String, val tool: String) : Screen()
    class Rename(val serverId: String) : Screen()
    class RemoveServer(val serverId: String) : Screen()
    class Ext(val id: String, val arg: String? = null) : Screen()
}
