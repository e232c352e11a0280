package org.zalvotix.admin.update

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Downloads an update file over HTTPS into [dir], resuming a partial download where possible, and
 * verifies the finished file against the published SHA-256 before handing it out.
 */
class UpdateDownload(private val dir: File, private val open: (url: String, from: Long) -> Answer? = ::httpOpen) {

    sealed class Result {
        data class Ready(val file: File) : Result()
        data class Failed(val message: String) : Result()
    }

    /** One answer to an open request, in the shape a download needs to append to its file. */
    class Answer(
        val code: Int,
        val start: Long,
        val length: Long,
        val body: InputStream,
        val close: () -> Unit = {},
    )

    fun finalFile(spec: UpdateSpec, offer: UpdateOffer) = File(dir, "${spec.stem}-${offer.version}.${spec.ext}")
    fun partFile(spec: UpdateSpec, offer: UpdateOffer) = File(dir, "${spec.stem}-${offer.version}.${spec.ext}.part")

    /** Whether the finished file for [offer] is on disk at its full size. */
    fun ready(spec: UpdateSpec, offer: UpdateOffer): Boolean = finalFile(spec, offer).let {
        it.isFile && it.length() == offer.size
    }

    /** How much of [offer] is already on disk, as a fraction. */
    fun saved(spec: UpdateSpec, offer: UpdateOffer): Float {
        if (ready(spec, offer)) return 1f
        val part = partFile(spec, offer)
        // A non-positive size would divide by zero, so it reports nothing saved.
        if (!part.isFile || offer.size <= 0) return 0f
        // For example, 30 MiB held of a 120 MiB offer gives 0.25.
        return (part.length().toFloat() / offer.size).coerceIn(0f, 1f)
    }

    /** Delete every file in the download directory. */
    fun clear() {
        dir.listFiles()?.forEach { it.delete() }
    }

    /**
     * Forget downloads for anything but [offer], so a previous version's file does not linger
     * after it is superseded.
     */
    private fun keepOnly(spec: UpdateSpec, offer: UpdateOffer) {
        val keep = setOf(finalFile(spec, offer).name, partFile(spec, offer).name)
        dir.listFiles()?.forEach {
            if (it.name !in keep) {
                it.delete()
            }
        }
    }

    /** Blocking: fetch the asset, continuing a partial download if one exists, then verify it. */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun fetch(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): Result = synchronized(lock(dir)) {
        dir.mkdirs()
        keepOnly(spec, offer)

        finalFile(spec, offer).let {
            if (ready(spec, offer)) {
                // A full-size file is still hashed on every fetch. A mismatch deletes it and
                // downloads again.
                if (sha256(it) == offer.sha256) {
                    progress(1f)
                    return Result.Ready(it)
                }
                it.delete()
            } else {
                it.delete()
            }
        }

        val part = partFile(spec, offer)
        // A partial file longer than the offer cannot be a prefix of it, so it is never resumed.
        if (part.length() > offer.size) {
            part.delete()
        }

        // At most two attempts: a short or corrupt result discards the partial file, and the
        // second attempt starts over from zero.
        repeat(2) { attempt ->
            val have = if (part.isFile) part.length() else 0L
            if (have < offer.size) {
                val failed = receive(offer, part, have, progress)
                if (failed != null) {
                    return Result.Failed(failed)
                }
            }
            if (part.length() != offer.size) {
                part.delete()
                if (attempt == 1) {
                    return Result.Failed(BROKEN)
                }
                // The partial file is gone, so the second attempt starts from zero.
                return@repeat
            }
            if (sha256(part) == offer.sha256) {
                if (!part.renameTo(finalFile(spec, offer))) {
                    part.delete()
                    return Result.Failed(NO_DOWNLOAD)
                }
                progress(1f)
                return Result.Ready(finalFile(spec, offer))
            }
            part.delete()
            // If a download that began at zero fails the checksum, a retry would fetch the same
            // bytes, so it fails at once. Only a resumed file gets a fresh second attempt.
            if (attempt == 1 || have == 0L) {
                return Result.Failed(BROKEN)
            }
        }
        Result.Failed(BROKEN)
    }

    /** Append the body onto [part], updating [progress]; returns a user-facing failure, or null. */
    @Throws(IOException::class)
    private fun receive(offer: UpdateOffer, part: File, have: Long, progress: (Float) -> Unit): String? {
        // Any exception from opening, including a malformed URL, becomes the connection failure.
        val answer = try {
            open(offer.url, have)
        } catch (_: Exception) {
            null
        }
        if (answer == null) {
            return NO_DOWNLOAD
        }
        try {
            // 416 means the file we hold is already as long as the server's copy, so it may well be
            // whole; hand it to the checksum rather than discarding it.
            if (answer.code == 200 || (answer.code == 206 && answer.start == have)) {
                // Anything but a matching 206 carries the whole file, so it is written from the start.
                val from = if (answer.code == 206 && answer.start == have) have else 0L
                val out = RandomAccessFile(part, "rw")
                out.use {
                    // Truncating to the resume point drops any stale bytes past it. A 200 rewrites
                    // the file from zero.
                    it.setLength(from)
                    it.seek(from)
                    val buf = ByteArray(BUFFER)
                    var received = from
                    // Starting at zero makes the first chunk report progress at once.
                    var last = 0L
                    while (true) {
                        val read = answer.body.read(buf)
                        if (read < 0) break
                        received += read
                        // An overlong body deletes the partial file, and the caller returns this
                        // failure without a second attempt.
                        if (received > offer.size || received > MAX_SIZE) {
                            // Closed before deleting so the file is no longer held open. The later
                            // close by use does nothing.
                            it.close()
                            part.delete()
                            return BROKEN
                        }
                        it.write(buf, 0, read)
                        val now = System.currentTimeMillis()
                        // Limits progress callbacks to about five per second.
                        if (now - last > 200) {
                            progress((received.toFloat() / offer.size).coerceIn(0f, 1f))
                            last = now
                        }
                    }
                }
                return null
            }
            // A 416 on a resumed request counts as success here, so the caller's length and
            // checksum checks decide whether the held file is whole.
            return if (answer.code == 416 && have > 0) null else NO_DOWNLOAD
        } catch (_: Exception) {
            return NO_DOWNLOAD
        } finally {
            runCatching { answer.body.close() }
            runCatching { answer.close() }
        }
    }

    companion object {
        // Upper bound on any download, whatever size the offer claims.
        private const val MAX_SIZE = 400L * 1024 * 1024

        private const val BUFFER = 64 * 1024

        const val NO_DOWNLOAD = "The update could not be downloaded. Check your connection and try again."
        const val BROKEN = "The update did not arrive whole, so it was not installed. Please try again."

        // One lock per directory, shared by every instance that downloads into it.
        private val locks = HashMap<String, Any>()

        private fun lock(dir: File): Any = synchronized(locks) {
            // Keyed by absolute path, so instances given different File objects for one directory
            // share a lock.
            locks.getOrPut(dir.absolutePath) { Any() }
        }

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        fun sha256(f: File): String {
            val digest = MessageDigest.getInstance("SHA-256")
            f.inputStream().use {
                val buf = ByteArray(BUFFER)
                while (true) {
                    val read = it.read(buf)
                    if (read < 0) break
                    digest.update(buf, 0, read)
                }
            }
            // Lowercase hex, two digits per byte, 64 characters in all. The comparison with
            // offer.sha256 is exact, so the offer must use the same form.
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /** The real network open; only https URLs are accepted. */
        fun httpOpen(url: String, from: Long): Answer? {
            if (!url.startsWith("https://")) {
                return null
            }
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = true
            if (from > 0) {
                conn.setRequestProperty("Range", "bytes=$from-")
            }
            val code = conn.responseCode
            if (code !in 200..299 && code != 416) {
                conn.disconnect()
                // The empty body and error code make receive return the connection failure.
                return Answer(code, 0, -1, InputStream.nullInputStream())
            }
            val start = if (code == 206) {
                // An unparseable Content-Range gives -1, which never equals the held length, so
                // receive reports a failed download.
                contentRangeStart(conn.getHeaderField("Content-Range")) ?: -1L
            } else {
                0L
            }
            return Answer(code, start, conn.contentLengthLong, if (code == 416) {
                InputStream.nullInputStream()
            } else {
                conn.inputStream
            }, conn::disconnect)
        }

        /** The start offset from a `Content-Range: bytes start-end/total` header. */
        fun contentRangeStart(h: String?): Long? {
            h ?: return null
            // For example, "bytes 500-999/1000" gives 500.
            val range = h.trim().removePrefix("bytes").trim().substringBefore('-')
            return range.toLongOrNull()
        }
    }
}
