package org.zalvotix.admin.platform

/** Resultado cru de uma requisição HTTP (retorno preservado). */
class HttpResult(val code: Int, val body: String)
