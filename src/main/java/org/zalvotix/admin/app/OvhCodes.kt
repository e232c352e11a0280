package org.zalvotix.admin.app

/**
 * Pure helpers for the three codes OVH gives us, and for finding them inside
 * whatever you paste.
 */
object OvhCodes {

    // OVH issues fixed-length alphanumeric codes: application key 16, secrets 32.
    const val KEY_LEN = 16
    const val SECRET_LEN = 32
    const val CONSUMER_LEN = 32

    /** Strip the whitespace clipboards and PDFs love to add. Nothing else. */
    fun clean(s: String): String = s.filterNot { it.isWhitespace() }

    /**
     * True when [s] is EXACTLY one OVH key field's worth of code.
     */
    private fun fits(s: String, length: Int): Boolean {
        val v = clean(s)
        // The code < 128 check rejects non-ASCII letters and digits, such as accented letters,
        // that isLetterOrDigit accepts.
        return v.length == length && v.all { it.isLetterOrDigit() && it.code < 128 }
    }

    fun keyOk(s: String) = fits(s, KEY_LEN)
    fun secretOk(s: String) = fits(s, SECRET_LEN)
    fun bothOk(key: String, secret: String) = keyOk(key) && secretOk(secret)
    fun consumerOk(s: String) = fits(s, CONSUMER_LEN)

    // ---- labelled parsing --------------------------------------------------

    private fun parseLabelled(text: String, label: String, length: Int): String? {
        // label is a regex fragment. Up to 12 non-word characters may sit between it and the code,
        // so "Application Key: " matches. The lookahead refuses a run longer than length.
        val re = Regex("(?i)$label\\W{0,12}([A-Za-z0-9]{$length})(?![A-Za-z0-9])")
        return re.find(text)?.groupValues?.get(1)
    }

    class OvhKeyTriple(val key: String?, val secret: String?, val consumer: String?) {
        val complete: Boolean get() = key != null && secret != null && consumer != null
        val found: Int get() = listOfNotNull(key, secret, consumer).size
    }

    /**
     * Read the whole paste: pick out each code by its LABEL, then let codes that
     * carry no label of their own find the fields still empty BY LENGTH.
     * Labelled always beats unlabelled.
     */
    fun parseAll(text: String): OvhKeyTriple {
        var key = parseLabelled(text, "application\\s*key", KEY_LEN)
        var secret = parseLabelled(text, "application\\s*secret", SECRET_LEN)
        var consumer = parseLabelled(text, "consumer\\s*key", CONSUMER_LEN)
        val labelled = listOfNotNull(key, secret, consumer)

        // Only runs of exactly 16 or 32 alphanumerics match. Values already taken by a label are
        // dropped so they cannot fill a second field.
        val bare = Regex("(?<![A-Za-z0-9])[A-Za-z0-9]{$KEY_LEN}(?![A-Za-z0-9])" +
                "|(?<![A-Za-z0-9])[A-Za-z0-9]{$SECRET_LEN}(?![A-Za-z0-9])")
            .findAll(text).map { it.value }.filterNot { it in labelled }.toMutableList()

        if (key == null) bare.firstOrNull { it.length == KEY_LEN }?.let { bare.remove(it); key = it }
        // Order matters: with two unlabelled 32-character codes, the first in the text becomes the
        // secret and the second the consumer key.
        if (secret == null) bare.firstOrNull { it.length == SECRET_LEN }?.let { bare.remove(it); secret = it }
        // A consumer key that arrived WITHOUT a label is 32 long, same as a
        // secret. Guess it into the consumer field.
        if (consumer == null) bare.firstOrNull { it.length == CONSUMER_LEN }?.let { bare.remove(it); consumer = it }

        return OvhKeyTriple(key, secret, consumer)
    }

    // ---- honest help under a box ------------------------------------------

    /** What is wrong with a field, in words, and nothing once it is right. */
    fun hint(s: String, length: Int, what: String): String? {
        val v = clean(s)
        // An empty box gets no hint, the same as a correct one.
        if (v.isEmpty() || fits(s, length)) return null
        if (!v.all { it.isLetterOrDigit() && it.code < 128 }) {
            return "$what is letters and numbers only. Copy it again from OVH."
        }
        return if (v.length < length) {
            "$what has $length characters; this has ${v.length}. Copy the whole thing."
        } else {
            "$what has $length characters; this has ${v.length}. Copy just the code."
        }
    }
}
