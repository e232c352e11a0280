package org.zalvotix.admin.api

// The kinds of secret an edition can ask the secret seam for.
enum class EditionSecretKind {
    /**
     * A secret is looked up by kind and id together, so one id can hold one secret of each kind.
     */
    DISK_PASSWORD,        // a drive's key/password
    ROOT_PASSWORD,        // a server's root password
    SSH_KEY,              // an account's SSH key
    COMPANY_KEY;
}
