package org.zalvotix.admin.update

/**
 * Доверие к скачанному + анти-подмена. Два слоя:
 *  - [sha256Ok]: байты = байты, на которые согласился узел (offer.sha256).
 *  - [sameApp]:  пакет тот же И подписан тем же ключом, что установленный.
 * Проверка — чистые сравнения.
 */
object UpdateVerify {

    /**
     * Case-insensitive: offers built by parse and fromRelease always hold lowercase hex, while the
     * computed digest may be uppercase.
     */
    fun sha256Ok(actualHex: String, offer: UpdateOffer): Boolean =
        actualHex.equals(offer.sha256, ignoreCase = true)

    /** Тот же пакет И тот же набор signing-cert(ов) — иначе не ставим. */
    fun sameApp(
        ownPackage: String,
        theirPackage: String?,
        ownCerts: Set<String>,
        theirCerts: Set<String>,
    ): Boolean = theirPackage == ownPackage &&
        ownCerts.isNotEmpty() && ownCerts == theirCerts
}
