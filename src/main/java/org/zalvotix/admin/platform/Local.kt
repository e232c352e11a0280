/*
 * A contract for local file, process and environment access: path-based text reads, writes,
 * appends and deletes, plus commands run to a RunResult. Only envVar and sshFiles have defaults,
 * null and an empty list.
 */
package org.zalvotix.admin.platform

interface Local{
	fun home(): String

	fun runtimeDir(): String

	fun readText(path: String): String?

	fun writeText(path: String, text: String)

	fun writePrivate(path: String, text: String)

	fun run(argv: List<String>, stdin: String? = null, env: Map<String, String> = emptyMap(), timeoutMs: Int = 20_000): RunResult

	fun envVar(name: String): String? = null

	/**
	 * Takes the secret as a CharArray along with an onOutput callback; the timeout defaults to 60
	 * seconds rather than 20.
	 */
	fun runSecret(argv: List<String>, secret: CharArray, env: Map<String, String> = emptyMap(),
		timeoutMs: Int = 60_000, onOutput: (String) -> Unit = {}): RunResult

	fun sshPublicKeys(): List<PublicKeyFile>

	fun statusKeyPath(): String

	fun statusScript(): String

	fun resource(name: String): String

	fun makeDir(path: String)

	fun sshFiles(): List<String> = emptyList()

	fun appendPrivate(path: String, text: String)

	fun prependLine(path: String, line: String)

	fun delete(path: String)

	fun exists(path: String): Boolean
}
