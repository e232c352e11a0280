package org.zalvotix.admin.alphavps

import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * Reading HTML pages, on jsoup: the opening tags of given names with their attributes and where
 * they stand in the text, a page's text, and entities unescaped.
 */
object Html {

    /** One opening tag: its name, its attributes, and where it starts and ends in the text read. */
    class Tag(val name: String, val attrs: Map<String, String>, val start: Int, val end: Int)

    private val scripts = Regex("(?is)<script\\b[^>]*>.*?</script\\s*>")

    /** The page with its script blocks taken out. */
    fun withoutScripts(html: String): String = html.replace(scripts, "")

    /** The opening tags named [names], in page order. */
    fun tags(html: String, vararg names: String): List<Tag> {
        val wanted = names.filter { it.isNotBlank() }.map { it.lowercase() }.toSet()
        if (wanted.isEmpty()) return emptyList()
        val doc = Jsoup.parse(html, "", Parser.htmlParser().setTrackPosition(true))
        return doc.getAllElements()
            .filter { it.normalName() in wanted && it.sourceRange().isTracked }
            .map { e ->
                Tag(
                    e.normalName(),
                    e.attributes().associate { it.key to it.value },
                    e.sourceRange().start().pos(),
                    e.sourceRange().end().pos(),
                )
            }
    }

    /** The text a reader sees, entities unescaped and spaces collapsed. */
    fun text(html: String): String = Jsoup.parseBodyFragment(html).text().trim()

    fun unescape(s: String): String = Parser.unescapeEntities(s, false)
}
