package org.zalvotix.vault.core

/** Outcome of a host-side command: the exit code, raw stdout, and a short stderr tail. */
class SshResult(val exit: Int, val out: ByteArray, val err: String) {
    val text: String get() = out.toString(Charsets.UTF_8)
}
