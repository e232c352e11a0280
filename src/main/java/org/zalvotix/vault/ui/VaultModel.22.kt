package org.zalvotix.vault.ui

import org.zalvotix.vault.core.ImportResult
import org.zalvotix.vault.core.ServerVault

const val ALLOWED_APPS = "allowed-apps.json"

const val FORGOT_ASK_MS = 5 * 60_000L

const val WEEKLY_CHECK_MS = 3 * 60 * 60_000L  // 3h

/** Prefix of a stored vault name that [shownName] hides. */
private const val MY_VAULT = "My vault on "

/**
 * Strip the "My vault on " prefix for display only. The stored name stays
 * intact.
 */
fun shownName(stored: String): String = stored.removePrefix(MY_VAULT)

/**
 * Import a parsed file. An item already present (same content, or the same
 * non-empty id, or - when the file places it in a folder - an unfiled item with
 * the same kind, name, username and uri) is not added again; if it has no
 * folder and the file names one, it gets that folder. Merging never moves an
 * item out of a folder.
 */
fun importInto(vault: ServerVault, r: ImportResult): ImportOutcome {
    // Mutable copy so items added or re-foldered earlier in this same import count as duplicates
    // for later rows: a file listing one entry twice adds it once.
    val existing = vault.items().toMutableList()
    val folderIds = HashMap<String, String?>()   // folder name (lowercase) → id, resolved once
    var added = 0; var already = 0; var merged = 0; var lost = 0
    for ((i, incoming) in r.items.withIndex()) {
        // Folders line up with items by index; a missing or empty entry means the item goes
        // unfiled.
        val folderName = r.folders.getOrElse(i) { "" }
        val fid = if (folderName.isEmpty()) "" else
            folderIds.getOrPut(folderName.lowercase()) { vault.folderId(folderName) } ?: ""
        // The item is still imported, just without a folder; lost counts how many asked for a
        // folder that could not be resolved.
        if (folderName.isNotEmpty() && fid.isEmpty()) lost++
        val dupe = existing.find { it.sameContent(incoming) || (it.id == incoming.id && incoming.id.isNotEmpty()) }
            ?: if (fid.isNotEmpty()) existing.find {   // same kind, name, username and uri, still unfiled
                it.folderId.isEmpty() && it.kind == incoming.kind &&
                it.name == incoming.name && it.username == incoming.username &&
                it.uri == incoming.uri
            } else null
        when {
            // Merge only sets the folder; everything else on the item stays.
            dupe != null -> {
                already++
                if (fid.isNotEmpty() && dupe.folderId.isEmpty()) {
                    // The list entry is replaced too, so a later matching row sees the item as
                    // filed and does not merge it a second time.
                    vault.save(dupe.copy(folderId = fid)); existing[existing.indexOf(dupe)] = dupe.copy(folderId = fid); merged++
                }
            }
            else -> {
                // Id and rev are blanked, so an incoming id never carries over to the stored copy.
                val item = incoming.copy(id = "", rev = "", folderId = fid)
                vault.save(item); existing.add(item); added++
            }
        }
    }
    // Merged items are also counted in already. For example, 3 rows with 1 new and 2 duplicates,
    // one of which gains a folder, gives added 1, already 2, merged 1.
    return ImportOutcome(added, already, merged, lost)
}

/** A [PlaceSource] that never knows a place. */
val NoPlaceSource = PlaceSource { null }

const val PIN_FILE = "pin.seal"

const val PIN_MIN = 4

const val PIN_ITERATIONS = 1_000_000

/** Failed PIN tries allowed. */
const val PIN_TRIES = 5

const val PIN_TAG = "lvpin"

const val NO_FOLDER = "\u0000none"

const val NO_LINK = "no-link"
const val KEEP_RECHECK_MS = 30 * 60_000L

const val KEEP_RETRY_MS = 5 * 60_000L

const val HEAL_EVERY_MS = 10 * 60_000L

const val AUTO_COPY_RETRY_MS = 5 * 60_000L

const val AUTO_SETUP_QUIET_TRIES = 3

const val BACKUP_NAME_REFRESH_MS = 24 * 60 * 60_000L

const val CHECK_WAIT_MS = 3 * 60_000L

const val PROBE_WAIT_MS = 1_500L

const val PROBE_THREADS = 4

const val PROBE_AGAIN_MS = 30_000L

const val WHERE_EVERY_MS = 60_000L

const val LATE_PULL_MS = 20_000L
const val FRESH_ON_SCREEN_MS = 15_000L
const val FRESH_OFF_SCREEN_MS = 120_000L
const val FRESH_SOON_MS = 3_000L
const val FRESH_BACKOFF_MAX_MS = 300_000L

/** Wait before the next auto-copy attempt, by how many tries came before. */
fun autoCopyWait(tries: Int): Long = when (tries) {
    // Tries counted before this one: autoCopyWait(2) is 15 minutes, and 4 or more (or a negative
    // count) caps at 6 hours.
    0 -> 0L
    1 -> 5 * 60_000L
    2 -> 15 * 60_000L
    3 -> 60 * 60_000L
    else -> 6 * 60 * 60_000L
}

/** Wait before the next automatic set-up attempt, by how many tries came before. */
fun autoSetUpWait(tries: Int): Long = when (tries) {
    // Same scheme with one more step: autoSetUpWait(4) is 1 hour, and 5 or more caps at 6 hours.
    0 -> 0L
    1 -> 60_000L
    2 -> 5 * 60_000L
    3 -> 15 * 60_000L
    4 -> 60 * 60_000L
    else -> 6 * 60 * 60_000L
}
