package org.zalvotix.vault.ui

import java.util.HashMap

/**
 * Checks that the program's files on disk are the files that were shipped: against a signed SHA-256
 * manifest when there is one, otherwise against the package database's md5sums.
 */
class ProgramProof(
    private val files: ProgramFiles,
    /** The file that must be listed for the program to count as installed here at all. */
    private val launcher: String = "bin/ZalvoTix",
    /** The prefix the package database puts before the program's own relative paths. */
    private val strip: String = "opt/zalvotix-desktop/",
) {
    enum class Mode { SIGNED, PACKAGE_DB, NONE }

    /** How the files are checked. */
    @Synchronized
    fun mode(): Mode =
        when (files.signedSums()) {
            is SignedSums.Good -> Mode.SIGNED
            // A signed manifest that fails is still the signed mode; [intact] reports the failure.
            SignedSums.Bad -> Mode.SIGNED
            // NONE means neither a signed manifest nor md5sums exist.
            SignedSums.Absent -> if (files.dpkgMd5Sums() != null) Mode.PACKAGE_DB else Mode.NONE
        }

    /**
     * True when the files here are the files that were shipped.
     *
     * A file whose stamp hasn't changed since it last matched reuses the recorded digest instead of
     * being hashed again.
     */
    @Synchronized
    fun intact(): Boolean {
        val (algo, sums) =
            when (val signed = files.signedSums()) {
                is SignedSums.Good -> "SHA-256" to parse(signed.text)
                // A bad signature fails before any file is read.
                SignedSums.Bad -> return false
                SignedSums.Absent -> {
                    val db = files.dpkgMd5Sums() ?: return false
                    "MD5" to parse(db, strip)
                }
            }
        // Package database paths are stripped first, so "opt/zalvotix-desktop/bin/ZalvoTix"
        // must be listed to find [launcher].
        if (sums.isEmpty() || launcher !in sums) return false
        // A signed manifest must cover the app's own files.
        if (algo == "SHA-256" && sums.keys.none { it.startsWith("lib/app/") }) return false

        // One missing, unreadable or differing file fails the whole check. Files on disk that the
        // manifest doesn't list are never looked at.
        for ((path, want) in sums) {
            val stamp = files.stamp(path) ?: return false
            val hex =
                seen[path]?.takeIf { it.stamp == stamp && it.algo == algo }?.hex
                    ?: files.digest(path, algo)?.also { seen[path] = Seen(stamp, algo, it) }
                    ?: return false
            // Case-insensitive, so uppercase hex in a manifest still matches.
            if (!hex.equals(want, ignoreCase = true)) return false
        }
        return true
    }

    private class Seen(val stamp: FileStamp, val algo: String, val hex: String)

    /**
     * Only [intact] touches this map, and it holds the instance lock.
     */
    private val seen = HashMap<String, Seen>()

    /**
     * A manifest, and what it says: "hash  path" lines, as path to hash. Paths lose a leading "./" and,
     * when [strip] is given, must start with it and lose it too.
     */
    private fun parse(text: String, strip: String = ""): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (line in text.lines()) {
            // 32 to 64 hex digits covers MD5 and SHA-256. They are followed by a space, then a
            // space or '*', then the path. Other lines are skipped.
            val m = Regex("""^([0-9a-fA-F]{32,64}) [ *](.+)$""").find(line.trimEnd()) ?: continue
            // "./bin/ZalvoTix" becomes "bin/ZalvoTix".
            var path = m.groupValues[2].removePrefix("./")
            if (strip.isNotEmpty()) {
                // With a prefix, entries outside it, such as other packages' files, are dropped.
                if (!path.startsWith(strip)) continue
                path = path.removePrefix(strip)
            }
            // A path that can escape the tree is not a file of ours — ignore it.
            if (path.isEmpty() || path.startsWith("/") || path.split('/').any { it == ".." }) continue
            // A path listed twice keeps its last hash.
            out[path] = m.groupValues[1]
        }
        return out
    }
}
