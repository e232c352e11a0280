package org.zalvotix.admin.storagebox

/** A Storage Box subaccount. */
data class SubAccount(
    val id: Long,
    val boxId: Long,
    val name: String,
    val username: String,
    val host: String,
    val home: String,
    val ssh: Boolean,
    val samba: Boolean,
    val webdav: Boolean,
    val external: Boolean,
    val readonly: Boolean,
    val labels: Map<String, String>
) {
    /** True when the subaccount carries the ZalvoTix label. */
    val ours: Boolean get() = labels[StorageBoxNames.LABEL] != null
    /** The server id this subaccount backs, if labelled. */
    val serverId: String? get() = labels[StorageBoxNames.SERVER_LABEL]
}
