/*
 * Holds the UI state for one connected server, pairing its connection and vault with fields that
 * screens read and set. Most fields are Compose snapshot state, so writing one repaints whatever
 * read it; lastSync, copyBadSince and linkId are plain fields, so changing only them repaints
 * nothing.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import java.util.LinkedHashMap

import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.ConnServer
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.People
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.VaultItem

// UI state for one connected server and its vault.

class ServerView(
    val conn: ConnServer,
    val vault: ServerVault,
) {
    // Read by Compose, so a refresh repaints rather than goes unseen.
    var access by mutableStateOf<Access?>(null)
    var items by mutableStateOf<List<VaultItem>>(emptyList())
    var folderTick by mutableStateOf(0)
    var waiting by mutableStateOf(0)
    var offline by mutableStateOf(false)
    var selecting by mutableStateOf(false)
    val selected = mutableStateListOf<String>()
    var wipeLine by mutableStateOf<String?>(null)
    var wipeResult by mutableStateOf<String?>(null)
    var loading by mutableStateOf(true)
    var synced by mutableStateOf(false)
    /**
     * This is a plain field, not state, so a new value is not seen on screen until some state
     * field also changes.
     */
    var lastSync = 0L
    var note by mutableStateOf<String?>(null)
    var viaCopy by mutableStateOf<String?>(null)
    var viaCopyAt by mutableStateOf(0L)
    var backLine by mutableStateOf<String?>(null)
    var backAt by mutableStateOf(0L)

    var standbyLines: SnapshotStateList<Pair<CopyEndpoint, CopyLine?>> = mutableStateListOf()
    var copyLine by mutableStateOf<CopyLine?>(null)
    val copyBadSince: MutableMap<String, Long> = LinkedHashMap()
    var copyOffer by mutableStateOf("none")
    /**
     * This is copied from conn once, when the object is built, so later changes to conn.linkId do
     * not reach it.
     */
    var linkId: String? = conn.linkId
    var copyBusy by mutableStateOf(false)
    var copyMessage by mutableStateOf<String?>(null)

    /**
     * Reading items registers this getter as a reader of that state, so a composable showing the
     * count recomputes whenever items is replaced, even though vault.unreadable is not observable
     * itself.
     */
    val unreadable: Int get() { items; return vault.unreadable }
    val name: String get() = shownName(conn.name)
    val personal: Boolean get() = conn.name.startsWith("My vault on ") || People.isMember(conn.email)
}
