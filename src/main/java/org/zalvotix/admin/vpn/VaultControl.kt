package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/**
 * Every identity getter reads Brand on each access, so the values track the current brand. Blank
 * results mean no vault is configured.
 */
object VaultControl {

    const val VERSION = 1

    // ── infra identity (from Brand) ───────────────────────────────────────
    val VAULT_PKG    get() = Brand.data.vaultPackage
    /**
     * This is the default package passed by VaultCaller.allow.
     */
    val LP_PKG       get() = Brand.packageId
    /** Content authority: "<vaultPackage>.control", empty without a vault package. */
    val AUTHORITY    get() = if (VAULT_PKG.isBlank()) ""
        else "$VAULT_PKG.control"
    /** Vault's unlock action: "<vaultPackage>.UNLOCK", empty without a vault package. */
    val ACTION_UNLOCK get() = if (VAULT_PKG.isBlank()) ""
        else "$VAULT_PKG.UNLOCK"
    /** Vault's allow-app action: "<vaultPackage>.ALLOW_APP", empty without a vault package. */
    val ACTION_ALLOW_APP get() = if (VAULT_PKG.isBlank()) ""
        else "$VAULT_PKG.ALLOW_APP"
    /** LP's own cert. First fingerprint only. */
    val LP_CERT get() = Brand.certSha256.firstOrNull().orEmpty()

    /** Vault's own cert. First fingerprint only. */
    val VAULT_CERT get() = Brand.data.vaultCertSha256.firstOrNull().orEmpty()

    // ── methods ───────────────────────────────────────────────────────────
    const val M_HELLO  = "hello"
    const val M_HAS    = "has"
    const val M_SAVE   = "save"
    const val M_CHANGES = "changes"
    const val M_WEBLOGIN = "weblogin"
    const val M_WEBFILL  = "webfill"
    const val M_WEBCODE  = "webcode"
    /** The web methods, as one set. */
    val WEB_METHODS: Set<String> = setOf(M_WEBLOGIN, M_WEBFILL, M_WEBCODE)
    /**
     * M_ROOT, M_DISK and M_KEY use the same strings as K_ROOT, K_DISK and K_KEY. Renaming one of
     * these constants does not change its partner.
     */
    const val M_ROOT   = "root"
    const val M_SERVERS = "servers"
    const val M_KEY    = "key"
    const val M_DISK   = "disk"
    const val M_FORGET = "forget"
    const val M_ACCOUNT = "account"
    const val M_FIRSTKEYRING = "firstkeyring"

    const val K_TOTP = "totp"
    /**
     * Sent as the K_TOTP value. Kept apart from any code value.
     */
    const val TOTP_CLEAR = "clear"

    // ── allow() results ───────────────────────────────────────────────────
    const val ALLOW_WAITING  = "waiting"
    /**
     * These are result strings, not errors. They are distinct from every E_* value.
     */
    const val ALLOW_DECLINED = "declined"

    // ── keys ──────────────────────────────────────────────────────────────
    const val K_KEY        = "key"
    const val K_LOGIN      = "login"
    const val K_PASSWORD   = "password"
    const val K_CODE       = "code"
    const val K_COMPANY    = "company"
    const val K_ROOT       = "root"
    const val K_DISK       = "disk"
    const val KEY_JSON     = "json"
    const val KEY_TOKEN    = "token"

    // ── by values for VaultChange ─────────────────────────────────────────
    const val BY_APP       = "app"
    /**
     * These strings are what VaultChange.by holds once serialized, so renaming them changes the
     * encoded form.
     */
    const val BY_TOOL      = "tool"
    const val BY_ELSEWHERE = "elsewhere"

    // ── errors ────────────────────────────────────────────────────────────
    const val E_NO_VAULT     = "no-vault"
    const val E_LOCKED       = "locked"
    const val E_ASK          = "ask"
    const val E_REFUSED      = "refused"
    const val E_NOT_READY    = "not-ready"
    const val E_UNKNOWN      = "unknown"
    const val E_NOT_ALLOWED  = "not-allowed"
    const val E_HAS_KEYRING  = "has-keyring"
}
