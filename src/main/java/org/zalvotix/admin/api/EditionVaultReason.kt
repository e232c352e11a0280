package org.zalvotix.admin.api

// The specific why behind a LibreVault status - so the text an edition shows and the action
// it offers follow from one source.
enum class EditionVaultReason {
    /**
     * Each value maps to one EditionVault state in EditionVaultStatus.of. A new value needs a
     * branch in each of its exhaustive when expressions.
     */
    READY,               // connected - the one good-news case
    NOT_INSTALLED,
    NOT_ALLOWED,         // not allowed to use LibreVault yet
    WAITING_FOR_ALLOW,   // waiting for the user to allow it in LibreVault
    DECLINED,            // the user chose "Not now" in LibreVault
    REFUSED,             // LibreVault doesn't recognise this copy of the app
    LOCKED,              // the vault is locked
    NOT_SET_UP,          // LibreVault has no vault yet
    NOT_RUNNING,         // LibreVault isn't running
}
