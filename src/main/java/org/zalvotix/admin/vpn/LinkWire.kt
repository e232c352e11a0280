package org.zalvotix.admin.vpn

/**
 * Codificação em JSON dos pedidos e respostas de ligação;
 * os parse* devolvem null quando o texto falta ou não é válido.
 */
object LinkWire {
    /**
     * Encoding and parsing share EngineWire.json, so both sides use the same settings.
     */
    fun request(r: LinkRequest) =
        EngineWire.json.encodeToString(LinkRequest.serializer(), r)

    fun parseRequest(s: String?): LinkRequest? =
        s?.let {
            // Any decode failure yields null, the same result as null input, so callers cannot
            // tell bad text from missing text.
            try {
                EngineWire.json.decodeFromString(LinkRequest.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }

    fun reply(r: LinkReply) =
        EngineWire.json.encodeToString(LinkReply.serializer(), r)

    fun parseReply(s: String?): LinkReply? =
        s?.let {
            try {
                EngineWire.json.decodeFromString(LinkReply.serializer(), it)
            } catch (e: Exception) {
                null
            }
        }
}
