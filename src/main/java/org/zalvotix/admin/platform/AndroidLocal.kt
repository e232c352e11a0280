package org.zalvotix.admin.platform

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Android [Local]: files live under the app's data dir [dir], which stands in for the home
 * directory; programs run as child processes of the app; [resources] is the class whose
 * class loader holds the bundled resources.
 */
class AndroidLocal(private val dir: File, private val resources: Class<*>) : Local {
    override fun home(): String = dir.path

    override fun runtimeDir(): String = File(dir, "run").apply { mkdirs() }.path

    override fun readText(path: String): String? = File(path).takeIf { it.isFile }?.readText()

    override fun writeText(path: String, text: String) {
        File(path).apply { parentFile?.mkdirs() }.writeText(text)
    }

    /** Written readable and writable by this app alone. */
    override fun writePrivate(path: String, text: String) {
        val f = File(path).apply { parentFile?.mkdirs() }
        f.writeText("")
        owned(f)
        f.writeText(text)
    }

    override fun appendPrivate(path: String, text: String) {
        val f = File(path).apply { parentFile?.mkdirs() }
        if (!f.exists()) { f.writeText(""); owned(f) }
        f.appendText(text)
    }

    override fun prependLine(path: String, line: String) {
        val old = readText(path) ?: ""
        writeText(path, line + "\n" + old)
    }

    private fun owned(f: File) {
        f.setReadable(false, false); f.setReadable(true, true)
        f.setWritable(false, false); f.setWritable(true, true)
    }

    override fun run(argv: List<String>, stdin: String?, env: Map<String, String>, timeoutMs: Int): RunResult =
        exec(argv, env, timeoutMs, { out -> if (stdin != null) out.write(stdin.toByteArray()) }, {})

    override fun runSecret(argv: List<String>, secret: CharArray, env: Map<String, String>,
        timeoutMs: Int, onOutput: (String) -> Unit): RunResult {
        // The secret goes to the program's input ending in a newline, then is wiped.
        val bytes = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(secret)).let { b -> ByteArray(b.remaining()).also { b.get(it) } }
        secret.fill('\u0000')
        return try {
            exec(argv, env, timeoutMs, { out -> out.write(bytes); if (bytes.lastOrNull() != '\n'.code.toByte()) out.write('\n'.code) }, onOutput)
        } finally {
            bytes.fill(0)
        }
    }

    /** Runs [argv]; [feed] writes its input; each piece of output also goes to [onOutput].
     *  A program that cannot start exits 127; one killed at [timeoutMs] is marked timedOut. */
    private fun exec(argv: List<String>, env: Map<String, String>, timeoutMs: Int,
        feed: (java.io.OutputStream) -> Unit, onOutput: (String) -> Unit): RunResult {
        val proc = try {
            ProcessBuilder(argv).directory(dir).apply { environment().putAll(env) }.start()
        } catch (e: Exception) {
            return RunResult(127, "", e.message ?: "could not start ${argv.firstOrNull()}")
        }
        val out = StringBuffer()
        val err = StringBuffer()
        val readers = listOf(proc.inputStream to out, proc.errorStream to err).map { (stream, sink) ->
            Thread {
                runCatching {
                    stream.bufferedReader().use { r ->
                        val buf = CharArray(4096)
                        while (true) {
                            val n = r.read(buf)
                            if (n < 0) break
                            val piece = String(buf, 0, n)
                            sink.append(piece)
                            onOutput(piece)
                        }
                    }
                }
            }.apply { isDaemon = true; start() }
        }
        runCatching { proc.outputStream.use(feed) }
        val done = proc.waitFor(timeoutMs.toLong(), TimeUnit.MILLISECONDS)
        if (!done) proc.destroyForcibly()
        readers.forEach { it.join(1000) }
        return RunResult(if (done) proc.exitValue() else 255, out.toString(), err.toString(), timedOut = !done)
    }

    override fun envVar(name: String): String? = System.getenv(name)

    /** The public keys kept in the data dir's .ssh folder. */
    override fun sshPublicKeys(): List<PublicKeyFile> =
        File(dir, ".ssh").listFiles { f -> f.isFile && f.name.endsWith(".pub") }.orEmpty()
            .sortedBy { it.name }
            .map { PublicKeyFile(it.path, it.readText()) }

    override fun sshFiles(): List<String> =
        File(dir, ".ssh").listFiles { f -> f.isFile }.orEmpty().map { it.path }.sorted()

    override fun statusKeyPath(): String = File(dir, ".ssh/libreadmin-status").path

    override fun statusScript(): String = resource("status.sh")

    /** A bundled text resource, or empty where it is not bundled. */
    override fun resource(name: String): String =
        resources.getResourceAsStream("/$name")?.use { it.readBytes().decodeToString() } ?: ""

    override fun makeDir(path: String) { File(path).mkdirs() }

    override fun delete(path: String) { File(path).delete() }

    override fun exists(path: String): Boolean = File(path).exists()
}
