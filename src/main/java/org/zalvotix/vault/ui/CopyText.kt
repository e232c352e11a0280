package org.zalvotix.vault.ui

import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyLine
import org.zalvotix.vault.core.CopyTone

/** Words for the backup copy. It never says "mirror" or "replica". */
object CopyText {

    const val GRACE_MS = 30 * 60 * 1000L          // 30 min

    /** Age after which a backup copy the vault is open on counts as old. */
    const val OLD_COPY_MS    = 2 * 60 * 60 * 1000L
    /** Age after which the copy saved on this device counts as old. */
    const val OLD_DEVICE_MS  = 7 * 24 * 60 * 60 * 1000L

    /** The sentence that explains what the backup copy is for. */
    private fun what(server: String, backup: String) =
        "A backup copy of this vault is kept on $backup, so you can still read your " +
        "passwords if $server is down."

    /**
     * The verdict on one backup copy, in plain words. A behind copy, or the
     * LibreVPN being off, never reads as "the backup failed".
     */
    fun words(l: CopyLine, backup: String, server: String, now: Long, vpnUp: Boolean? = null): CopyWords {
        // Computed once for every branch; UNREACHABLE and REFUSED show it only when fetchedAt is
        // above 0.
        val kept = ago(now, l.fetchedAt)
        return when (l.health) {
            CopyHealth.GOOD -> CopyWords(
                title = "Backup copy kept on $backup",
                line  = what(server, backup) + " Updated $kept."
            )
            CopyHealth.CATCHING_UP -> CopyWords(
                title = "Updating the backup copy on $backup",
                line  = "Your latest change is on its way there. It takes a few minutes. Nothing for you to do."
            )
            CopyHealth.BEHIND -> CopyWords(
                title = "The backup copy on $backup is a little behind",
                line  = "$backup answered, but its copy is older than the vault on $server" +
                        " (last copied $kept). It catches up by itself."
            )
            CopyHealth.STALE -> CopyWords(
                title = "The backup copy on $backup is out of date",
                line  = what(server, backup) + " It was last copied $kept, and $backup has not " +
                        "fetched a newer one since. It keeps trying by itself."
            )
            CopyHealth.FAILING -> CopyWords(
                title = "The backup copy on $backup isn't updating",
                line  = what(server, backup) + " $backup has tried to update it and could not. " +
                        "Open the ZalvoTix app and look at $backup."
            )
            CopyHealth.OLDER_REFUSED -> CopyWords(
                title = "$backup kept its newer backup copy",
                line  = "It was offered an older version of this vault and refused it, which " +
                        "keeps your latest passwords safe. If this stays, open the " +
                        "ZalvoTix app and look at $backup."
            )
            // When LibreVPN is known to be off, say that, since LibreVPN is how
            // LibreVault reaches the backup. If we don't know, fall back to the plain version.
            CopyHealth.UNREACHABLE -> {
                // With fetchedAt 0 or less there is no copy time to show, so the sentence is left
                // out.
                val ctx = if (l.fetchedAt > 0) " Last copied $kept." else ""
                // Only a known false picks the LibreVPN wording; null and true share the plain
                // one.
                when (vpnUp) {
                    false -> CopyWords(
                        title = "Turn LibreVPN on to check the backup copy",
                        line  = what(server, backup) + " LibreVPN is off on this device, and " +
                                "that is how LibreVault reaches $backup.$ctx"
                    )
                    else -> CopyWords(
                        title = "Can't check the backup copy on $backup",
                        line  = what(server, backup) + " LibreVault can't reach $backup right " +
                                "now and keeps trying by itself.$ctx"
                    )
                }
            }
            CopyHealth.REFUSED -> CopyWords(
                title = "$backup answers, but the backup copy isn't running there",
                line  = what(server, backup) + " Open the ZalvoTix app and look at " +
                        "$backup.${if (l.fetchedAt > 0) " Last copied $kept." else ""}"
            )
            CopyHealth.WRONG_CERTIFICATE -> CopyWords(
                title = "The backup copy on $backup isn't the one that was set up",
                line  = "LibreVault will not sign in to it, to keep your passwords safe. " +
                        "Set the backup copy up again."
            )
            // The copy is there, but it can't be compared with the server right now.
            CopyHealth.UNCHECKED -> CopyWords(
                title = "Backup copy on $backup, last updated $kept",
                line  = what(server, backup) + " LibreVault can't compare it with $server right now."
            )
        }
    }

    /** A one-line note on where the backup copy is and when it was updated. */
    fun keptLine(backup: String, now: Long, fetchedAt: Long): String =
        "Backup copy on $backup, updated ${ago(now, fetchedAt)}."

    /** The tone of the backup copy chip. */
    fun chipTone(l: CopyLine?): Tone = when (l?.tone) {
        // Orange means still catching up, so it shows as good, the same as summary() does.
        CopyTone.GREEN, CopyTone.ORANGE -> Tone.GOOD
        CopyTone.AMBER                  -> Tone.WARN
        else                            -> Tone.PLAIN
    }

    /**
     * Null and grey lines get no chip, whatever chipTone() would give them.
     */
    fun showChip(l: CopyLine?): Boolean = l != null && l.tone != CopyTone.GREY

    // ---- banners

    /** Shown when the vault is read from a copy because the server can't be reached. */
    class Banner(val title: String, val line: String, val old: Boolean)

    fun banner(
        server: String, viaCopy: String?, copyAt: Long, now: Long,
        device: String = "this device"
    ): Banner {
        /**
         * A copyAt of 0 or less means no known copy time, so no age is shown.
         */
        val age = if (copyAt > 0) ago(now, copyAt) else null
        return if (viaCopy != null) {
            // OLD_COPY_MS is 7,200,000 ms, so a copy fetched 3 hours ago is old. A copyAt of 0 or
            // less is never old.
            val old = copyAt > 0 && (now - copyAt) >= OLD_COPY_MS
            val tail = " Changes wait and are sent when $server is back. " +
                       "LibreVault checks again by itself."
            val line = when {
                // Drops a trailing " ago" from ago()'s text so it reads as an age, as in "This
                // copy is X old".
                old && age != null -> "This copy is ${age.removeSuffix(" ago")} old. " +
                                      "Check $viaCopy in the ZalvoTix app. " +
                                      "$server can't be reached. You can read everything.$tail"
                age != null        -> "$server can't be reached. You can read everything. " +
                                      "This copy was updated $age.$tail"
                else               -> "$server can't be reached. You can read everything.$tail"
            }
            Banner("Showing the copy on $viaCopy", line, old)
        } else {
            // OLD_DEVICE_MS is 604,800,000 ms (7 days), far longer than for a backup copy.
            val old = copyAt > 0 && (now - copyAt) >= OLD_DEVICE_MS
            val line = (if (age != null) "From $age. " else "") +
                       "Changes wait and are sent when $server is back. " +
                       "LibreVault checks again by itself."
            Banner("Showing the copy saved on $device", line, old)
        }
    }

    /** A list row for a server that is down. */
    class DownRow(val title: String, val line: String, val old: Boolean)

    fun downRow(server: String, viaCopy: String?, copyAt: Long, now: Long): DownRow {
        /**
         * Uses the same thresholds as banner(), so a row and its banner agree on old.
         */
        val old = copyAt > 0 && (now - copyAt) >=
                  if (viaCopy != null) OLD_COPY_MS else OLD_DEVICE_MS
        val what = if (copyAt > 0) "Showing the copy from ${ago(now, copyAt)}."
                   else            "Showing the saved copy."
        return DownRow(
            title = "$server is down",
            line  = "$what Changes are sent when it's back.",
            old   = old
        )
    }

    /**
     * With sent 0 or less only "Back on X." is said; exactly 1 takes "was", anything above takes
     * "were".
     */
    fun backOn(server: String, sent: Int): String =
        "Back on $server." + if (sent > 0) " ${plural(sent, "waiting change")} " +
            "${if (sent == 1) "was" else "were"} saved." else ""

    // ---- vault screen

    /** The server is unreachable but we still let the user read. */
    fun onCopyTitle(backup: String)   = "Showing the copy on $backup"

    fun onCopyLine(server: String) =
        "$server can't be reached. You can read everything. " +
        "Changes wait and are sent when $server is back. LibreVault checks again by itself."

    // ---- sign-in

    /**
     * The words for asking for a sign-in code.
     *
     * [totp] is whether LibreVault can take the code at all. If it can't,
     * typing again cannot help, so say how to get in instead.
     */
    fun codeAsk(wrong: Boolean, totp: Boolean): String = when {
        // Checked before wrong, since retyping a code LibreVault cannot take never helps.
        !totp -> "This account asks for a sign-in code that LibreVault can't take. " +
                 "Use a code from an authenticator app, or the recovery code."
        wrong -> "That code wasn't accepted. Type the newest one from your authenticator app."
        else  -> "This account asks for a code. Type the one from your authenticator app."
    }

    /**
     * Said when signing in on a backup copy: the copy can be a few minutes
     * behind and still hold the previous password.
     */
    fun copyBehind(backup: String) =
        "This is the backup copy on $backup. It can be a few minutes behind, so if you " +
        "changed this password recently it may still want the previous one. Try the " +
        "previous password."

    // ---- set up

    /** The sentence that offers a backup copy. */
    fun offerLine(server: String, backup: String) =
        "A read-only backup copy on $backup lets you read your passwords if $server is down."

    /**
     * The summary over all backup copies. [copies] holds one Triple per backup
     * copy: what it is a copy of, the server keeping it, and its state, which
     * is null until it has been checked.
     */
    fun summary(
        copies: List<Triple<String, String, CopyLine?>>, keyringWaiting: Boolean,
        keyringBackup: String,
    ): BackupSummary {
        // Per copied thing, the copy that needs attention: none if any copy of it
        // is green or orange, else an amber one, preferring one that was reached.
        val picked = copies.groupBy { it.first }.values.mapNotNull { group ->
            val known = group.filter { it.third != null }
            when {
                // A thing with no checked copy drops out here; the "Checking…" branch below still
                // catches it through the null state.
                known.isEmpty() -> null
                // Any green or orange copy of a thing means it is covered, so its other copies are
                // not reported.
                known.any { it.third!!.tone == CopyTone.GREEN || it.third!!.tone == CopyTone.ORANGE } -> null
                else -> known.firstOrNull {
                    // Among amber copies, one that was reached is preferred, so a real fault
                    // outranks a copy that merely could not be reached. A group with no green,
                    // orange or amber checked copy gives no pick.
                    it.third!!.tone == CopyTone.AMBER && it.third!!.health != CopyHealth.UNREACHABLE
                } ?: known.firstOrNull { it.third!!.tone == CopyTone.AMBER }
            }
        }
        // A copy that is merely unreachable is not trouble.
        val trouble = picked.filter { it.third!!.health != CopyHealth.UNREACHABLE }
        // Counts copied things whose only amber pick is unreachable; these still read as up to
        // date in the last branches.
        val unreached = picked.size - trouble.size
        val maybe = copies.map { it.second }.distinct()
        // Names the server only when every copy is on exactly one; an empty list also falls back
        // to the generic words.
        val servers = maybe.singleOrNull() ?: "your backup servers"

        // Branch order sets priority: trouble beats the waiting Keyring copy, which beats
        // checking, then orange, then grey, then unreached. An empty copies list with no Keyring
        // wait reads as up to date.
        return when {
            // One troubled thing is named; several are counted, naming their server only when all
            // are on the same one.
            trouble.isNotEmpty() -> BackupSummary(
                Tone.WARN, "Needs a look",
                if (trouble.size == 1) "The backup copy of ${trouble[0].first} needs a look"
                else "${trouble.size} backup copies on ${trouble.map { it.second }.distinct().let {
                    if (it.size == 1) it[0] else "your backup servers" }} need a look",
                "Open ${trouble.joinToString(", ") { it.first }} to see what is wrong.")

            keyringWaiting -> BackupSummary(
                Tone.PLAIN, "Saving",
                "The Keyring copy is being saved on $keyringBackup",
                "It goes up by itself as soon as $keyringBackup answers.")

            copies.any { it.third == null } -> BackupSummary(
                Tone.PLAIN, "Checking…",
                "Checking the backup copies on $servers",
                "")

            // A copy is still taking the latest changes.
            copies.any { it.third?.tone == CopyTone.ORANGE } -> BackupSummary(
                Tone.GOOD, "Up to date",
                "Backup copies are up to date",
                "The latest changes are being copied to $servers. Nothing for you to do.")

            // A grey copy could not be compared, so this is not shown as up to
            // date. chipTone() shows this state PLAIN too.
            copies.any { it.third?.tone == CopyTone.GREY } -> BackupSummary(
                Tone.PLAIN, "Not compared",
                "Backup copies on $servers",
                "LibreVault can't compare them with your servers right now.")

            unreached > 0 -> BackupSummary(
                Tone.GOOD, "Up to date",
                "Your vault is up to date",
                "Some backup copies can't be reached right now. LibreVault keeps trying by itself.")

            else -> BackupSummary(
                Tone.GOOD, "Up to date",
                "Backup copies are up to date",
                "Every server that keeps a backup copy has it up to date.")
        }
    }

}
