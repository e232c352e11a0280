package org.zalvotix.vault.core

import java.io.IOException
import java.time.Instant
import java.time.ZoneId

/**
 * A weekly copy of the whole vault, sent over SSH to LibreBackup: write it, read it back, prove it
 * opens with your Keyring password, then keep the last eight.
 */
class WeeklyCopy(
    private val ssh: SshExec,
    deviceId: String,
    private val lvault: Lvault = Lvault(),
) {
    // One folder per device. Checked because it becomes part of a shell path.
    private val id: String? = deviceId.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,80}")) }

    fun run(contents: LvaultContents, password: String, nowMs: Long, zone: ZoneId = ZoneId.systemDefault()): WeeklyResult {
        // Counted before anything can fail, so every result, good or bad, reports how many items
        // were meant to go.
        val held = contents.servers.sumOf { it.items.size }
        if (id == null) return bad(nowMs, held, "This device's LibreBackup login has no usable name.")

        // Named by local date in the given zone, so a second run on the same day replaces that
        // day's copy. The prune pattern below matches only this form.
        val name = "LibreVault-${Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()}.lvault"
        val bytes = try { lvault.write(contents, password).toByteArray(Charsets.UTF_8) } catch (_: Exception) {
            return bad(nowMs, held, "The copy could not be made.")
        }

        try {
            // 1. Write it. The script checks the arrived copy's hash and exits 3 if the two differ.
            val w = ssh.run(prefix() + write(name, SshConnectorBackup.sha256(bytes)), bytes, WRITE_MS)
            // Exit 3 comes from a hash mismatch before the rename. A failing final hash check
            // exits 1 under set -e and lands in the else branch.
            when (w.exit) {
                0 -> {}
                3 -> return bad(nowMs, held, "The copy didn't arrive whole, so the older copies were kept.")
                else -> return bad(nowMs, held, "LibreBackup couldn't keep the copy, so the older copies were kept.")
            }

            // 2. Read it back and prove it opens.
            val back = ssh.run(prefix() + "cat \"\$d/$name\"", null, WRITE_MS)
            if (back.exit != 0) return bad(nowMs, held, "The copy could not be read back from LibreBackup.")

            // Whitespace around the command output is dropped before the copy is opened.
            val opened = when (val o = lvault.open(back.text.trim(), password)) {
                is LvaultOpen.Ok -> o
                is LvaultOpen.WrongPassword -> return bad(nowMs, held, "The copy did not open with your Keyring password.")
                is LvaultOpen.Damaged -> return bad(nowMs, held, "The copy read back damaged.")
            }
            val heldNow = opened.contents.servers.sumOf { it.items.size }
            // Only counts are compared: items, servers, and Keyring servers. A missing Keyring on
            // both sides counts as equal.
            if (heldNow != held || opened.contents.servers.size != contents.servers.size ||
                opened.contents.keyring?.servers?.size != contents.keyring?.servers?.size) {
                return bad(nowMs, held, "The copy opened but held $heldNow of $held items.")
            }

            // 3. Only a copy that reads back whole gets older ones removed; the newest KEEP dated
            //    copies stay.
            ssh.run(prefix() +
                "ls -1 \"\$d\" | grep -E '^LibreVault-[0-9]{4}-[0-9]{2}-[0-9]{2}\\.lvault\$' | sort -r | " +
                "tail -n +${KEEP + 1} | while IFS= read -r f; do rm -f \"\$d/\$f\"; done; true", null, 30_000)
            // The prune result is not checked, and its script ends in true, so a failed prune
            // never fails a good copy.
            return WeeklyResult(nowMs, held, null)
        } catch (_: BackupRefused) {
            return bad(nowMs, held, "LibreBackup didn't accept this device's login.")
        } catch (_: IOException) {
            return bad(nowMs, held, "LibreBackup didn't answer.")
        }
    }

    private fun bad(nowMs: Long, held: Int, why: String): WeeklyResult = WeeklyResult(nowMs, held, why)

    /** The folder, created owner-only, as a fragment. */
    private fun prefix(): String {
        // The copies sit in a folder beside the data folder, not inside it. set -e stops at the
        // first failing command.
        return "set -e; b=\$(dirname \"\${BACKUPSERVER_DATA:-/var/lib/backupsink/data}\"); " +
            "umask 077; d=\"\$b/librevault\"; mkdir -p \"\$d/copies/$id\"; " +
            "chmod 700 \"\$d\" \"\$d/copies\" \"\$d/copies/$id\"; d=\"\$d/copies/$id\"; "
    }

    /** Stream stdin into the named copy, atomically, and prove it is the bytes that came. */
    private fun write(name: String, hash: String): String =
        "n=\"\$d/$name\"; cat > \"\$n.new\"; " +
            "[ \"\$(sha256sum < \"\$n.new\" | cut -d' ' -f1)\" = $hash ] || { rm -f \"\$n.new\"; exit 3; }; " +
            "mv -f \"\$n.new\" \"\$n\"; sync; " +
            "[ \"\$(sha256sum < \"\$n\" | cut -d' ' -f1)\" = $hash ]"

    companion object {
        const val EVERY_DAYS = 7
        const val KEEP = 8
        private const val DAY_MS = 24L * 60 * 60 * 1000
        /**
         * Three minutes, used for both the write and the read-back.
         */
        private const val WRITE_MS = 180_000

        /**
         * Due when no copy has ever succeeded (0 or less) or seven full days have passed. A gap of
         * 6 days and 23 hours is not due.
         */
        fun due(lastGoodMs: Long, nowMs: Long): Boolean =
            lastGoodMs <= 0 || nowMs - lastGoodMs >= EVERY_DAYS * DAY_MS

        /**
         * The one weekly test: makes a copy with the given password when one is due, or when forced.
         */
        fun tick(
            password: String?,
            enabled: Boolean,
            lastGoodMs: Long,
            nowMs: Long,
            force: Boolean,
            make: (String) -> WeeklyResult,
        ): WeeklyResult? {
            // No password, no copy.
            val p = password ?: return null
            // Forcing skips both the enabled setting and the due test, but a missing password
            // still stops it above.
            if (!force && !(enabled && due(lastGoodMs, nowMs))) return null
            return make(p)
        }
    }
}
