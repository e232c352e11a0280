package org.zalvotix.vault.ui

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Shared names and limits of the requests the `librevault` command sends to
 * the app and of the answers it gets back.
 */
object CliWire {
    /**
     * Sent as "v" in every request.
     */
    const val V = 1
    /**
     * 65536.
     */
    const val MAX_LINE = 64 * 1024
    const val MAX_SECRET = 4096

    const val MAX_FILE_NOTE = 7000
    const val DEFAULT_LENGTH = 24
    const val MIN_LENGTH = 12
    const val MAX_LENGTH = 128

    const val OP_NEW = "new"
    const val OP_IMPORT = "import"
    const val OP_SSH_NEW = "sshnew"
    const val OP_SSH_IMPORT = "sshimport"
    /** Any file, kept as a note. */
    const val OP_FILE = "file"
    /** Reads what is known about a saved entry; changes nothing. */
    const val OP_INFO = "info"
    /**
     * All op names in one set, so an op can be tested against every one at once.
     */
    val OPS = setOf(OP_NEW, OP_IMPORT, OP_SSH_NEW, OP_SSH_IMPORT, OP_FILE, OP_INFO)

    /**
     * The runner exits with 3 for locked and no-vault and with 1 for any other code.
     */
    const val E_LOCKED = "locked"
    const val E_NO_VAULT = "no-vault"
    const val E_REFUSED = "refused"
    const val E_NO_TARGET = "no-target"
    const val E_DENIED = "denied"
    const val E_BAD = "bad-request"
    const val E_EXISTS = "exists"
    const val E_NOT_FOUND = "not-found"
    const val E_NO_SUCH_VAULT = "no-such-vault"

    /**
     * An error answer: "ok" false, a code for scripts to branch on and a
     * message for people.
     */
    fun error(code: String, message: String): String =
        buildJsonObject {
            // Keys come out in this order, e.g. {"ok":false,"error":"locked","message":"..."}.
            put("ok", false)
            put("error", code)
            put("message", message)
        }.toString()
}
