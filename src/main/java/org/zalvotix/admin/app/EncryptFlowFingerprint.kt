package org.zalvotix.admin.app

// Step of Wizard.encryptFlow: first non-blank fingerprint line, or null on any failure.
internal class EncryptFlowFingerprint(
    val _wiz: Wizard,
    val known: kotlin.String,
) {
    suspend operator fun invoke(): kotlin.String? = runCatching {
        // Any exception, or output holding only blank lines, yields null; the kept line is
        // trimmed.
        _wiz.c.ssh.fingerprints(known).lineSequence().firstOrNull { it.isNotBlank() }?.trim()
    }.getOrNull()
}
