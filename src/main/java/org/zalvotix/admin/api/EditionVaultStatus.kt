/*
 * Builds the status an edition shows for the vault app by pairing a coarse state with a specific
 * reason, a user-facing message and a button label. The factory `of` settles the reason first and
 * then derives the state from that reason, so a reason passed in overrides the state passed in.
 * `brand` is interpolated into the messages that name the app.
 */
package org.zalvotix.admin.api

/**
 * Build this through `of` so that the state, reason, message and action stay consistent with one
 * another.
 */
class EditionVaultStatus(
    val state: EditionVault,
    val reason: EditionVaultReason,
    val message: String,           // what an edition shows the user
    val action: String?,           // the button's label, or null when there's nothing to do from here
) {
    companion object {
        // The fixed wording for a reason; without one, the reason follows from
        // the state. `brand` is the app's name used in the wording.
        fun of(state: EditionVault, brand: String, reason: EditionVaultReason? = null): EditionVaultStatus {
            // With no explicit reason, each state maps to the reason of the same name; for
            // example, LOCKED gives reason LOCKED.
            val r = reason ?: when (state) {
                EditionVault.READY -> EditionVaultReason.READY
                EditionVault.NOT_INSTALLED -> EditionVaultReason.NOT_INSTALLED
                EditionVault.NOT_ALLOWED -> EditionVaultReason.NOT_ALLOWED
                EditionVault.LOCKED -> EditionVaultReason.LOCKED
            }
            // The state is recomputed from the reason, so the state argument is ignored when a
            // reason is given: of(READY, "X", DECLINED) yields state NOT_ALLOWED.
            val s = when (r) {
                EditionVaultReason.READY -> EditionVault.READY
                EditionVaultReason.NOT_INSTALLED -> EditionVault.NOT_INSTALLED
                // every consent-related reason counts as NOT_ALLOWED; only the
                // wording is reason-aware.
                EditionVaultReason.NOT_ALLOWED, EditionVaultReason.WAITING_FOR_ALLOW,
                EditionVaultReason.DECLINED, EditionVaultReason.REFUSED -> EditionVault.NOT_ALLOWED
                // NOT_SET_UP and NOT_RUNNING fold into LOCKED, so a caller that checks only the
                // state treats them like a locked vault.
                EditionVaultReason.LOCKED, EditionVaultReason.NOT_SET_UP,
                EditionVaultReason.NOT_RUNNING -> EditionVault.LOCKED
            }
            val msg = when (r) {
                EditionVaultReason.READY -> "LibreVault is connected."
                EditionVaultReason.NOT_INSTALLED -> "LibreVault isn't installed on this device."
                EditionVaultReason.NOT_ALLOWED -> "$brand isn't allowed to use LibreVault yet."
                EditionVaultReason.WAITING_FOR_ALLOW -> "Waiting for you to allow $brand in LibreVault — open LibreVault."
                EditionVaultReason.DECLINED -> "You chose Not now in LibreVault. $brand can ask again."
                EditionVaultReason.REFUSED -> "LibreVault doesn't recognise this copy of $brand. In LibreVault's Settings, remove $brand under Apps allowed to use LibreVault, then connect again."
                EditionVaultReason.LOCKED -> "LibreVault is locked. Unlock it to carry on."
                EditionVaultReason.NOT_SET_UP -> "LibreVault has no vault yet. Open it to set it up."
                EditionVaultReason.NOT_RUNNING -> "LibreVault isn't running. Open it to carry on."
            }
            // Only READY has a null action. Several reasons share a label, such as "Open
            // LibreVault", so code that must tell them apart has to check the reason rather than
            // the action.
            val a = when (r) {
                EditionVaultReason.READY -> null
                EditionVaultReason.NOT_INSTALLED -> "Install LibreVault"
                EditionVaultReason.NOT_ALLOWED -> "Connect LibreVault"
                EditionVaultReason.WAITING_FOR_ALLOW -> "Open LibreVault"
                EditionVaultReason.DECLINED -> "Connect LibreVault"
                EditionVaultReason.REFUSED -> "Open LibreVault"
                EditionVaultReason.LOCKED -> "Unlock LibreVault"
                EditionVaultReason.NOT_SET_UP -> "Open LibreVault"
                EditionVaultReason.NOT_RUNNING -> "Open LibreVault"
            }
            return EditionVaultStatus(s, r, msg, a)
        }
    }
}
