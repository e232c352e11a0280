package org.zalvotix.admin.platform

import java.io.IOException

/**
 * Arquivos da plataforma (backup/restore). [read]/[write] por CAMINHO (String).
 */
interface Files {
    /** Disponível nesta plataforma. */
    val available: Boolean get() = true

    /** Abre o seletor; devolve o CAMINHO escolhido ou null se cancelou. */
    fun pickOpen(): String?

    /** Abre o seletor e chama [then] com o caminho escolhido (null se cancelou).
     * Por padrão é síncrono. */
    fun pickOpen(then: (String?) -> Unit) { then(pickOpen()) }

    /** Lê o arquivo em [path] e devolve o texto. */
    @Throws(IOException::class)
    fun read(path: String): String

    /** Escreve [text] no arquivo em [path]. */
    @Throws(IOException::class)
    fun write(path: String, text: String)

    /** Seletor de SALVAR: devolve o caminho escolhido ou null se cancelou. */
    fun pickSave(suggested: String): String?

    /** Seletor de SALVAR: chama [then] com o caminho (null se cancelou).
     * Padrão: síncrono. */
    fun pickSave(suggested: String, then: (String?) -> Unit) { then(pickSave(suggested)) }

    /** Rótulo amigável do local de [path] para mensagens ao usuário.
     * Por padrão, exibe o próprio caminho. */
    fun label(path: String): String = path
}
