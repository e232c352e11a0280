package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.SecretField

/**
 * Reads pasted credentials out of copied text, against the field list a provider declares. The provider
 * owns every label, alias and shape read here.
 */
object ProviderPaste {

    class Result(val values: Map<String, String>, val missing: List<SecretField>) {
        val complete: Boolean get() = missing.isEmpty()

        /** What was not found, or null when everything was. */
        fun problem(found: Int, total: Int): String? = when {
            complete -> null
            found == 0 -> "" + missing.joinToString("") { it.label } +
                " was found in what you copied. Copy everything the page shows and tap Paste again, or type it in."
            else -> "Found " + found + "" + total + ". Missing: " + missing.joinToString(", ") { it.label } +
                ". Copy the rest, or type it in."
        }
    }

    /** A key split into its words, lower-cased. */
    private fun words(key: String): String = Regex("").replace(key, "$1 $2").lowercase()

    /** The words a source might write a field as, read off the provider's own wording. */
    internal fun names(f: SecretField, all: List<SecretField>): List<String> {
        val own = listOf(f.label.lowercase(), words(f.key))
        val extra = f.aliases.map { it.lowercase() }
        // A lone field also answers to its bare label and to the generic words for a credential.
        val single = if (all.size == 1) listOf(
            f.label.lowercase().removePrefix("api ").removePrefix("application "), "token", "key", "secret",
        ) else emptyList()
        // Longest first, so a longer name claims its value before a shorter one inside it can.
        return (own + extra + single).filter { it.isNotBlank() }.distinct()
            .sortedByDescending { it.length }
    }

    /** Strip the punctuation a website puts around a value without touching the value itself. */
    private fun clean(v: String): String = v.trim()
        .trim(*charArrayOf())
        .trim()

    fun parse(fields: List<SecretField>, text: String): Result {
        val found = mutableMapOf<String, String>()
        val used = HashSet<String>()

        // 1. A field's own label, its alias, or the words of its key, followed by a value.
        for (f in fields) {
            for (name in names(f, fields)) {
                val n = name.split(" ").joinToString("") { Regex.escape(it) }
                val m = Regex("" + n + "").findAll(text)
                    .map { clean(it.groupValues[1]) }
                    .firstOrNull {
                        it !in used && it.length >= (if (f.secret) 8 else 3) &&
                            // A value is never itself one of the field names.
                            it.lowercase() !in fields.flatMap { field -> names(field, fields) }
                    }
                if (m != null) {
                    found[f.key] = m; used += m; break
                }
            }
        }
        // 2. A field the provider declared a shape for takes the first unused match of that shape.
        for (f in fields) {
            if (f.key in found) continue
            val shape = f.shape ?: continue
            val m = Regex(shape).findAll(text).map { it.value }.firstOrNull { it !in used } ?: continue
            found[f.key] = m; used += m
        }

        // 3. The leftover words of the text, handed back in order when they match the missing fields.
        val missing = fields.filterNot { it.key in found }
        if (missing.isNotEmpty()) {
            val nameWords = fields.flatMap { names(it, fields) }.toSet()
            var values = Regex("").findAll(text).map { clean(it.value) }
                .filter { it.isNotEmpty() && it !in used &&
                        it.lowercase().trimEnd(*charArrayOf()) !in nameWords && it.length >= 3 }
                .toList()
            val longValues = values.filter { it.length >= 8 }

            if (missing.size == 1 && fields.size == 1) {
                // One field: a secret takes the longest long-enough word, anything else the first word.
                val v = if (missing.first().secret) longValues.maxByOrNull { it.length } else values.firstOrNull()
                if (v != null) found[missing.first().key] = v
            } else {
                // Several fields: secrets only take long-enough words, then all are handed out in order.
                if (missing.all { it.secret }) values = longValues
                if (values.size == missing.size) missing.forEachIndexed { i, f -> found[f.key] = values[i] }
            }
        }

        val values = fields.filter { it.key in found }.associate { it.key to found.getValue(it.key) }
        return Result(values, fields.filter { it.key !in found })
    }

    fun parse(info: ProviderInfo, text: String): Result = parse(info.fields, text)
}
