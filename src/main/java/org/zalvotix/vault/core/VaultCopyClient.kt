package org.zalvotix.vault.core

import java.io.IOException
import java.net.ConnectException

// Talks to a device's /.vault-copy/ surface. A non-OK reply or an unparseable status
// reads as Unusable.
class VaultCopyClient(private val http: Http) {

    // True if the device accepted the request or answered 429 (rate-limited); false on
    // any failure.
    fun refresh(ep: CopyEndpoint): Boolean = try {
        // The body is an empty JSON object.
        val r = http.request("POST", "${ep.base}/.vault-copy/refresh", "{}")
        r.ok || r.code == 429
    } catch (_: Exception) {
        false
    }

    fun status(ep: CopyEndpoint): CopyStatusResult = try {
        val r = http.request(
            "GET", "${ep.base}/.vault-copy/status", headers = mapOf("Accept" to "application/json")
        )
        // An OK reply whose body fails to parse also maps to Unusable with its code.
        if (!r.ok) CopyStatusResult.Unusable(r.code)
        else CopyStatus.parse(r.body)?.let { CopyStatusResult.Ok(it) }
            ?: CopyStatusResult.Unusable(r.code)
    } catch (_: CertificateMismatch) {
        // The host answered with a certificate it should not have had.
        CopyStatusResult.WrongCertificate
    } catch (e: ConnectException) {
        // A refused connection is reported apart from other connect failures.
        if ((e.message ?: "").contains("refused", ignoreCase = true)) CopyStatusResult.Refused
        else CopyStatusResult.Unreachable
    } catch (_: IOException) {
        // ConnectException is caught first because it is an IOException. Non-I/O exceptions
        // propagate, unlike in refresh.
        CopyStatusResult.Unreachable
    }
}
