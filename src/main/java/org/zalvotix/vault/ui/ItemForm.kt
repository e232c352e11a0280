package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import org.zalvotix.vault.core.CustomField
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.OpenSshKey
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.VaultItem

/**
 * The in-progress form for one item, in whichever [kind] it is: edit, fill fields, [toItem]. Each
 * kind edits its own fields; an edited item keeps the rest of its base as it was.
 */
class ItemForm(val kind: Kind, from: VaultItem?) {
    /**
     * Each field starts from the item being edited, or empty or false for a new one.
     */
    var name by mutableStateOf(from?.name ?: "")
    var secret by mutableStateOf(from?.secret ?: "")
    var username by mutableStateOf(from?.username ?: "")
    var notes by mutableStateOf(from?.notes ?: "")
    var totp by mutableStateOf(from?.totp ?: "")
    var favorite by mutableStateOf(from?.favorite ?: false)
    var folderId by mutableStateOf(from?.folderId ?: "")
    /** Where this item opens — the main URL and any extras. Editing keeps them all. */
    val sites = mutableStateListOf<String>().apply {
        // An item with no sites still gets one blank box to type into.
        addAll((from?.sites ?: emptyList()).ifEmpty { listOf("") })
    }
    /** The kind's own fields, by key. */
    val data = mutableStateMapOf<String, String>().apply { putAll(from?.data ?: emptyMap()) }
    val fields = mutableStateListOf<CustomField>().apply { addAll(from?.fields ?: emptyList()) }

    /** A login's TOTP box that holds something that doesn't parse as a key. */
    val badKey get() =
        kind == Kind.LOGIN && totp.isNotBlank() && Totp.parse(totp) == null

    /** A server item may go without a name; everything else needs one. No bad TOTP key either way. */
    val valid get() = (kind.isServerItem || name.isNotBlank()) && !badKey

    /** Builds the item from the form, on top of [base] when editing. */
    fun toItem(base: VaultItem?): VaultItem {
        // Blank values are dropped, so clearing a box removes its key instead of storing an empty
        // string.
        val keep = data.filterValues { it.isNotBlank() }.toMutableMap()
        // A key's public half states its own fingerprint — take it, if the owner didn't give one.
        if (kind == Kind.SSH_KEY && keep["keyFingerprint"].isNullOrBlank()) {
            // A public key that yields no fingerprint leaves the field absent.
            OpenSshKey.fingerprint(keep["publicKey"] ?: "")?.let { keep["keyFingerprint"] = it }
        }
        // A new item starts with an empty name, so a blank name field saves as empty rather than
        // failing.
        val where = base ?: VaultItem("", kind, "")   // a new item; an edited one keeps what the form doesn't show
        // Sites are trimmed and empties skipped. The first becomes uri and the rest moreUris, so
        // ["", " a.org ", "b.org"] gives uri "a.org" and moreUris ["b.org"]. Other kinds keep the
        // base's username, uri and moreUris, and their totp is cleared.
        return where.copy(
            kind = kind,
            name = name.trim().ifEmpty { where.name },
            secret = secret,
            username = if (kind == Kind.LOGIN) username.trim() else where.username,
            uri = if (kind == Kind.LOGIN) sites.map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: "" else where.uri,
            notes = notes,
            totp = if (kind == Kind.LOGIN) totp.trim() else "",
            moreUris = if (kind == Kind.LOGIN) sites.map { it.trim() }.filter { it.isNotEmpty() }.drop(1) else where.moreUris,
            data = when {
                // Only cards, identities and SSH keys carry kind fields; every other kind saves an
                // empty map.
                kind == Kind.CARD || kind == Kind.IDENTITY || kind == Kind.SSH_KEY -> keep
                else -> emptyMap()
            },
            fields = fields.filter { it.name.isNotBlank() },
            favorite = favorite,
            folderId = folderId,
        )
    }
}
