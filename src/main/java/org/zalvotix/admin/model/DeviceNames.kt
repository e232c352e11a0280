package org.zalvotix.admin.model

/**
 * The human names the admin UI shows for devices.
 *
 * Pure functions: the UI passes what the daemon reports through here and
 * gets back a readable name, falling back to plain words instead of a
 * machine-generated label.
 */
object DeviceNames {

    /**
     * Exact lowercase match, unlike osWord, so "Android" counts as a computer here.
     */
    private fun phoneLike(kind: String?) = kind == "android" || kind == "ios"

    /** The OS word a person says: "macOS", "Windows", "Linux", "Android". */
    private fun osWord(kind: String?): String = when (kind?.lowercase()) {
        "macos", "darwin", "mac" -> "macOS"
        "windows", "win" -> "Windows"
        "linux" -> "Linux"
        "android" -> "Android"
        "ios" -> "iOS"
        else -> kind?.takeIf { it.isNotBlank() }
            ?.replaceFirstChar { it.uppercase() } ?: "Computer"
    }

    /**
     * The name of a device to its own screen: "Pixel 8 (phone)", "PC · Windows".
     * A phone's model is only used when it is not blank.
     */
    fun forThisDevice(kind: String?, model: String? = null): String {
        if (phoneLike(kind)) {
            val m = model?.trim()?.takeIf { it.isNotEmpty() }
            return if (m != null) "$m (phone)" else "Phone"
        }
        return "PC · ${osWord(kind)}"
    }

    /**
     * The name of this app's card: named for the phone carrying the app,
     * or "this phone" when the model is unknown.
     */
    fun libreVpn(model: String?): String {
        val m = model?.trim()?.takeIf { it.isNotEmpty() }
        return if (m != null) "LibreVPN on $m" else "LibreVPN on this phone"
    }

    /**
     * The name of a device by its owner's name: "Sam's phone". An empty
     * name keeps the generic word.
     */
    fun invited(person: String, kind: String = "android"): String {
        // Trimmed first, so a blank name counts as empty.
        val p = person.trim().replaceFirstChar { it.uppercase() }
        if (p.isEmpty()) return if (phoneLike(kind)) "Phone" else "Computer"
        return "$p's ${if (phoneLike(kind)) "phone" else "computer"}"
    }

    /**
     * Whether a label has the generated shape `app-<slug>-<shortid>`:
     * starting with `app-` followed by dash-joined tokens.
     */
    fun looksGenerated(raw: String?): Boolean = raw != null &&
        raw.matches(Regex("app-[A-Za-z0-9_.]*(-[A-Za-z0-9_.]+)*")) && raw.startsWith("app-")

    /**
     * Drop dashes and underscores while keeping the chosen words —
     * `Office-PC-3` reads as "Office PC 3".
     */
    fun tidy(raw: String): String {
        var s = raw
        // A name with no dash or underscore comes back untouched, without the capital first
        // letter.
        if ('-' !in s && '_' !in s) return s
        // Runs before dashes become spaces, since it needs the dashes to find a lone "s" after a
        // word: "sam-s-laptop" becomes "sam's-laptop", then "Sam's laptop".
        s = s.replace(Regex("(?<=[A-Za-z])-s(?=-|\$)"), "'s")
        s = s.replace('-', ' ').replace('_', ' ')
        s = s.replace(Regex(" +"), " ").trim()
        return s.replaceFirstChar { it.uppercase() }
    }

    /**
     * One card title: "This phone"/"This PC" for this device, else the
     * label, else the tidied vault name, else the tidied raw name; a
     * generated raw name falls back to the owner's name, or stays as is.
     */
    fun title(
        raw: String,
        label: String? = null,
        vaultName: String? = null,
        owner: String? = null,
        platform: String? = null,
        thisDevice: Boolean = false,
        hereKind: String? = null,
    ): String {
        if (thisDevice) return "This " + if (phoneLike(hereKind)) "phone" else "PC"
        // A generated label is passed over, so the vault name or raw name can win instead.
        label?.trim()?.takeIf { it.isNotEmpty() && !looksGenerated(it) }?.let { return it }
        vaultName?.trim()?.takeIf { it.isNotEmpty() && !looksGenerated(it) }?.let {
            return tidy(it)
        }
        // A generated raw name with no owner is returned as is, not tidied.
        if (!looksGenerated(raw)) return tidy(raw)
        // Without a platform the owner's device is called a phone.
        return owner?.trim()?.takeIf { it.isNotEmpty() }?.let { invited(it, platform ?: "android") } ?: raw
    }

    /**
     * The line a list row draws: the note's first non-blank line, trimmed
     * and cut to 80 characters, above the status. An empty note shows the
     * status alone.
     */
    fun rowLine(note: String?, status: String): String {
        // Cut after trimming, so the 80 characters are all visible text.
        val head = note?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()?.take(80)
        return if (head.isNullOrEmpty()) status else "$head\n$status"
    }
}
