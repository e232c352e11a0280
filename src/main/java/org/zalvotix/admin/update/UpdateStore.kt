package org.zalvotix.admin.update

/**
 * Куда кладётся и откуда читается файл свежести.
 */
interface UpdateStore {
    fun put(key: String, value: String)
    /**
     * parse and fromStored read a null value as no stored offer.
     */
    fun get(key: String): String?
}
