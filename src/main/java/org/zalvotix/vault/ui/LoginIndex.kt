package org.zalvotix.vault.ui

import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * The logins among the items of all folders from [source], rebuilt only
 * when one of the folder lists has changed.
 */
class LoginIndex(
    private val source: () -> List<List<VaultItem>>,
) {
    /**
     * The folder lists of the last build, compared by identity, with the
     * logins found in them.
     */
    @Volatile private var snap: Snap = Snap(emptyList(), emptyList())

    /**
     * Only a changed count or a different list object causes a rebuild. A new list with the same
     * content still rebuilds.
     */
    fun logins(): List<VaultItem> {
        val folders = try {
            source()
        } catch (_: Exception) {
            // Keep the last answer when the source fails.
            return snap.logins
        }
        // Reading snap once keeps refs and logins from the same build, even if another thread
        // replaces it meanwhile.
        val last = snap
        if (folders.size == last.refs.size && folders.indices.all { folders[it] === last.refs[it] }) {
            return last.logins
        }
        return Snap(folders, folders.flatten().filter { it.kind == Kind.LOGIN }).also { snap = it }.logins
    }

    private class Snap(val refs: List<List<VaultItem>>, val logins: List<VaultItem>)
}
