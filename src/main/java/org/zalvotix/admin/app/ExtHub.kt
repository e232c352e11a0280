/*
 * Derives an edition vault status from the vault secrets object, picking the first matching reason
 * in a fixed order of priority.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.api.EditionVault
import org.zalvotix.admin.api.EditionVaultReason
import org.zalvotix.admin.api.EditionVaultStatus
import org.zalvotix.admin.platform.AllowState
import org.zalvotix.admin.platform.LibreVaultSecrets
import org.zalvotix.admin.platform.SecretsStatus

fun vaultStatusOf(v: LibreVaultSecrets, brand: String): EditionVaultStatus {
    // Outside NOT_INSTALLED and AVAILABLE, the allow-state outcomes win over notAllowed,
    // notRunning and setup, and LOCKED is the fallback; vaultSetUp counts only when it is exactly
    // false.
    val why = when (v.status) {
        SecretsStatus.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
        SecretsStatus.AVAILABLE -> EditionVaultReason.READY
        else -> when {
            v.allowState == AllowState.REFUSED -> EditionVaultReason.REFUSED
            v.allowState == AllowState.WAITING -> EditionVaultReason.WAITING_FOR_ALLOW
            v.allowState == AllowState.DECLINED -> EditionVaultReason.DECLINED
            v.notAllowed -> EditionVaultReason.NOT_ALLOWED
            v.notRunning -> EditionVaultReason.NOT_RUNNING
            v.vaultSetUp == false -> EditionVaultReason.NOT_SET_UP
            else -> EditionVaultReason.LOCKED
        }
    }
    // The vault kind is always NOT_INSTALLED; only the brand and the reason vary.
    return EditionVaultStatus.of(EditionVault.NOT_INSTALLED, brand, why)
}
