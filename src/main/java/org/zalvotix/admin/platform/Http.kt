package org.zalvotix.admin.platform

import java.io.IOException
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException

/** Cliente HTTP da plataforma. */
interface Http {
    /**
     * Fixação de certificado do host de [url]. null = sem fixação conhecida
     * (padrão).
     */
    @Throws(KeyManagementException::class, NoSuchAlgorithmException::class)
    fun certificatePin(url: String, timeoutMs: Int = 8000): String? = null

    /**
     * GET. [insecure] = aceitar certificado inválido.
     */
    fun get(url: String, insecure: Boolean = false, timeoutMs: Int = 8000): HttpResult

    /**
     * GET pesado com teto de [timeoutMs]. Por padrão, o próprio [get].
     */
    fun getLarge(url: String, timeoutMs: Int = 60000): HttpResult = get(url, false, timeoutMs)

    /**
     * Requisição fixada pelo pin [pinHex] do certificado do servidor.
     * Por padrão, não suportada.
     */
    @Throws(IOException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    fun pinned(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        pinHex: String,
        timeoutMs: Int = 20000,
    ): HttpResult = throw UnsupportedOperationException("pinned")

    /**
     * POST com cabeçalhos e corpo.
     */
    fun post(
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int = 20000,
    ): HttpResult

    /**
     * Requisição GENÉRICA: método com cabeçalhos + corpo. Por padrão só
     * aceita POST (delegado a [post]).
     */
    fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String,
        timeoutMs: Int = 20000,
    ): HttpResult {
        // The comparison is exact and case-sensitive, so "post" or "GET" throws
        // UnsupportedOperationException with the method as its message. Platforms that need other
        // methods override request.
        if (method != "POST") throw UnsupportedOperationException(method)
        // Headers, body and timeout pass to post unchanged, so the 20000 ms default here matches
        // post's own default.
        return post(url, headers, body, timeoutMs)
    }
}
