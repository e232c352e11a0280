/*
 * Replaces access to the local machine with fixed answers. Paths point under /demo, and program
 * runs fail with exit code 127 and a message. Reads find nothing, and writes, appends, deletes and
 * directory changes are dropped.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Local
import org.zalvotix.admin.platform.PublicKeyFile
import org.zalvotix.admin.platform.RunResult

/** Demo [Local]: there is no local machine to touch. Everything is an empty no. */
object DemoLocal : Local {
    override fun home(): String = "/demo/home"
    override fun runtimeDir(): String = "/demo/run"
    override fun run(argv: List<String>, stdin: String?, env: Map<String, String>, timeoutMs: Int) =
        RunResult(127, "", "Demo mode runs no programs")
    override fun runSecret(argv: List<String>, secret: CharArray, env: Map<String, String>,
                           timeoutMs: Int, onOutput: (String) -> Unit): RunResult {
        // The caller's secret array is zeroed even though nothing runs, so it never lingers in
        // memory; onOutput is never invoked.
        secret.fill('\u0000')
        return RunResult(127, "", "Demo mode runs no programs")
    }
    /**
     * Every path reports absent, so callers take their missing-file branch, and readText agrees by
     * returning null.
     */
    override fun exists(path: String) = false
    override fun readText(path: String): String? = null
    override fun writeText(path: String, text: String) {}
    override fun writePrivate(path: String, text: String) {}
    override fun makeDir(path: String) {}
    override fun delete(path: String) {}
    override fun prependLine(path: String, line: String) {}
    override fun appendPrivate(path: String, text: String) {}
    override fun sshPublicKeys(): List<PublicKeyFile> = emptyList()
    override fun resource(name: String): String = ""
    override fun statusScript(): String = ""
    override fun statusKeyPath(): String = "/demo/status_ed25519"
}
