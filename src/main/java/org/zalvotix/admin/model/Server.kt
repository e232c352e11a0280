package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A server record.
 *
 * Most fields are optional: a field left null or empty means "not set".
 */
@Serializable
data class Server(
    val id: String,
    val name: String,                        // display name
    val icon: String = "server",
    val colour: String = "cyan",
    val group: String? = null,
    val notes: String = "",                  // free text
    val host: String = "",
    val privateHost: String = "",
    // Never serialized; always starts out empty when read back.
    @Transient val route: String = "",
    val sshUser: String = "root",
    val sshPort: Int = 22,
    val keyPath: String? = null,
    val foundKey: String? = null,
    val sshAlias: String? = null,
    val unlock: Unlock? = null,
    val provider: Provider = Provider(),
    val links: List<PanelLink> = emptyList(),
    val webUrl: String? = null,
    val defaultWay: String? = null,
    val quickCommands: List<QuickCommand> = emptyList(),
    val runsZalvoTix: Boolean? = null,
    val readOnlyKey: Boolean = false,
    val libreAccess: Boolean = false,
    val apps: List<String>? = null,
    val keyFp: String? = null,
    val unlockKeyFp: String? = null,
    val unlockKeyVerified: Boolean = false,
    val paired: Paired? = null,
    val madeHere: List<String> = emptyList(),
    val hostKeys: List<String> = emptyList(),
    val vaultCopies: List<String> = emptyList(),
    val vaultCopy: String? = null,
    val webPins: Map<String, String> = emptyMap(),
    val sshNames: List<SshName> = emptyList(),
    val wakeMac: String? = null,
    val backupId: String? = null,
    val keyringKept: Boolean = false,
    val keyringAt: String? = null,
    val keyringChecked: Boolean = false,
    // Whether the login may use sudo; null until known.
    val sudo: Boolean? = null,
)
