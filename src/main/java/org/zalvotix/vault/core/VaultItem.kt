package org.zalvotix.vault.core

/**
 * Equality here includes id and revision, so two copies of the same entry can differ; use
 * sameContent to compare what the person made.
 */
data class VaultItem(
    val id: String,
    val kind: Kind,
    val name: String,
    val secret: String = "",
    val username: String = "",
    val uri: String = "",
    val notes: String = "",
    val account: String = "",
    val revision: String = "",
    val totp: String = "",
    val moreUris: List<String> = emptyList(),
    val data: Map<String, String> = emptyMap(),
    val fields: List<CustomField> = emptyList(),
    val favorite: Boolean = false,
    val folderId: String = "",
    val itemKey: String = "",
    val orgId: String = "",
    // The system markers (lv-ref, lv-group, lv-status, lv-tidy, lv-was). Empty for ordinary items.
    val sys: Map<String, String> = emptyMap(),
) {
    val ref: String
        get() = sys["lv-ref"] ?: ""

    val group: String
        get() = sys["lv-group"] ?: ""

    /**
     * Only the exact value "retired" counts; any other lv-status value leaves the item live.
     */
    val retired: Boolean
        get() = sys["lv-status"] == "retired"

    /**
     * Any non-empty lv-tidy value counts, even one that tidyLevel reads as 0.
     */
    val tidied: Boolean
        get() = (sys["lv-tidy"] ?: "").isNotEmpty()

    /** 0 when not tidied; a marker that is not a number counts as 1. */
    val tidyLevel: Int
        get() = when (val value = sys["lv-tidy"] ?: "") {
            "" -> 0
            else -> value.toIntOrNull() ?: 1
        }

    val was: String
        get() = sys["lv-was"] ?: ""

    /** Server items, and items that carry an app group or ref. */
    val isSystem: Boolean
        get() = kind.isServerItem || group.isNotEmpty() || ref.isNotEmpty()

    /**
     * Other markers are kept; a pair whose key is already present replaces it, and a later pair in
     * the list wins over an earlier one.
     */
    fun withSys(vararg pairs: Pair<String, String>): VaultItem = copy(sys = sys + pairs)

    /** Every web address on the item: the main one first, then the rest. */
    val sites: List<String>
        get() = (listOf(uri) + moreUris).filter { it.isNotBlank() }

    /** Items made on this device have ids that start with "local-". */
    val isLocal: Boolean
        get() = id.startsWith("local-")

    /** A data field by name, or empty when it is missing. */
    fun d(key: String): String = data[key] ?: ""

    /**
     * True when every user-editable part matches. The id, revision, folder, item key and
     * organisation are left out, so this compares what the person made and not the handles.
     */
    fun sameContent(o: VaultItem): Boolean =
        kind == o.kind && name == o.name && secret == o.secret && username == o.username &&
            uri == o.uri && notes == o.notes && account == o.account && totp == o.totp &&
            moreUris == o.moreUris && data == o.data && fields == o.fields &&
            favorite == o.favorite && sys == o.sys
}
