package org.zalvotix.admin.app

/** Where the vault on the phone stands, one word each. */
enum class VaultHere {
    NONE,
    ASKING,
    NOT_INSTALLED,
    NOT_SET_UP,
    LOCKED,
    OPEN
}
