package org.zalvotix.admin.domains

/** Regex-based reading of tag attributes and error texts from an XML body. */
internal object Xml {
    private val attrs = Regex("""([A-Za-z]+)="([^"]*)"""")

    fun unescape(s: String): String = s
        .replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'")
        .replace("&amp;", "&")

    /** All occurrences of `tag`, each as its attribute map (values unescaped). */
    fun tags(body: String, tag: String): List<Map<String, String>> =
        Regex("""<$tag(\s[^>]*)?>""").findAll(body)
            .map { m ->
                attrs.findAll(m.groupValues[1])
                    .associate { it.groupValues[1] to unescape(it.groupValues[2]) }
            }.toList()

    /** The text of every `<Error>`. */
    fun errors(body: String): List<String> =
        Regex("""<Error[^>]*>([^<]*)</Error>""").findAll(body)
            .map { unescape(it.groupValues[1]) }.toList()
}
