package org.zalvotix.vault.core

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions

/** Private-mode file helpers for folders and files. */
internal object PrivateFiles {

    private val DIR by lazy { PosixFilePermissions.fromString("") }
    private val FILE by lazy { PosixFilePermissions.fromString("") }

    fun mkdirs(dir: File?) {
        if (dir == null || dir.isDirectory) return
        try {
            Files.createDirectories(dir.toPath(), PosixFilePermissions.asFileAttribute(DIR))
        } catch (e: RuntimeException) {
            dir.mkdirs()
        }
    }

    /** Create an empty file with private permissions where the platform supports permission bits;
     *  fall back to a plain JVM create where it doesn't. */
    private fun create(f: File) {
        try {
            Files.createFile(f.toPath(), PosixFilePermissions.asFileAttribute(FILE))
        } catch (e: RuntimeException) {
            f.createNewFile()
            // No permission bits; tighten what java.io can to the owner only.
            f.setReadable(false, false); f.setReadable(true, true)
            f.setWritable(false, false); f.setWritable(true, true)
        }
    }

    /** Atomic, private replace of [f]: stage in a private [tmpName] next to it (default `<name>.tmp`),
     *  then move over. ATOMIC_MOVE where supported, else a plain replace. */
    fun atomic(f: File, bytes: ByteArray, tmpName: String? = null) {
        mkdirs(f.parentFile)
        // Fixed per-target staging name, removed first: a crash leaves one stale tmp to overwrite.
        val tmp = if (tmpName != null) File(f.parentFile, tmpName) else File(f.path + ".tmp")
        Files.deleteIfExists(tmp.toPath())
        create(tmp)
        try {
            Files.write(tmp.toPath(), bytes)
            try {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } catch (e: Exception) {
            runCatching { Files.deleteIfExists(tmp.toPath()) }
            throw e
        }
    }

    fun atomic(f: File, text: String, tmpName: String? = null) =
        atomic(f, text.toByteArray(Charsets.UTF_8), tmpName)

    fun write(f: File, text: String) = atomic(f, text)

    /** Append to a file in private mode, creating it if needs be. */
    fun append(f: File, text: String) {
        mkdirs(f.parentFile)
        if (!f.exists()) create(f)
        Files.write(f.toPath(), text.toByteArray(Charsets.UTF_8), StandardOpenOption.APPEND)
    }

    /** Bring every folder under [dir] (and [dir] itself) and every file to the private permissions.
     *  Whatever differs is repaired in place. Symlinks are left alone; an entry it can't read is
     *  passed over. Returns the labels of what was repaired. */
    fun tighten(dir: File): List<String> {
        val changed = mutableListOf<String>()
        try {
            for (f in dir.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) }) {
                val p = f.toPath()
                if (Files.isSymbolicLink(p)) continue
                val want = if (f.isDirectory) DIR else FILE
                try {
                    if (Files.getPosixFilePermissions(p) != want) {
                        Files.setPosixFilePermissions(p, want)
                        changed += (if (f.isDirectory) "folder " else "file ") + f.relativeTo(dir).path.ifEmpty { "." }
                    }
                } catch (e: UnsupportedOperationException) {
                    break  // no POSIX permission view
                } catch (e: Exception) {
                    // unreadable entry: leave it
                }
            }
        } catch (e: Exception) {
            // a walk failure part-way: return what was repaired
        }
        return changed
    }
}
