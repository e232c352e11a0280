package org.zalvotix.admin.app

object StandbyKey {
    /** The bare host for `librevault` (or no app); `host~app` otherwise. */
    fun of(host: String, app: String): String =
        if (app.isBlank() || app == "librevault") host else "$host~$app"

    /**
     * A key without '~' is all host.
     */
    fun host(key: String): String = key.substringBefore('~')

    /**
     * A key without '~', or one ending in "host~", falls back to librevault.
     */
    fun app(key: String): String = key.substringAfter('~', "librevault").ifBlank { "librevault" }

    /** A lowercase id from the key: anything not a letter or digit becomes
     *  '-', dashes trimmed, at most 40 chars, `default` when nothing is left. */
    fun mainId(host: String, app: String): String {
        val raw = of(host, app).lowercase()
        // Example: ("Web.Example", "Notes") gives "web.example~notes" and then
        // "web-example-notes". Trimming happens before the 40-char cut.
        val clean = raw.map { if (it.isLetterOrDigit()) it else '-' }.joinToString("").trim('-').take(40)
        return clean.ifBlank { "default" }
    }
}
