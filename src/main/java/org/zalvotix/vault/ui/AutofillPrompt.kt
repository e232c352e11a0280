package org.zalvotix.vault.ui

/**
 * The recommended-setup prompt for browser autofill.
 *
 * The browser's third-party autofill state is read through its content provider,
 * wrapped so a provider that is gone or changed answers "unknown".
 */
object AutofillPrompt {
    /** At most one ask a week. */
    const val REPEAT_MS = 7L * 24 * 3_600_000

    const val PROVIDER_SUFFIX = ".AutofillThirdPartyModeContentProvider"
    const val STATE_PATH = "autofill_third_party_mode"
    const val STATE_COLUMN = "autofill_third_party_state"

    /** Browsers that have the switch, as package to name. */
    val BROWSERS = listOf(
        "com.brave.browser" to "Brave", "com.brave.browser_beta" to "Brave",
        "com.brave.browser_nightly" to "Brave",
        "com.android.chrome" to "Chrome", "com.chrome.beta" to "Chrome",
    )

    class Installed(val pkg: String, val name: String, val state: ThirdParty)

    /**
     * UNKNOWN also covers a state value other than 0 or 1.
     */
    enum class ThirdParty { ON, OFF, UNKNOWN }

    /** The first installed browser from [BROWSERS], or null. */
    fun browser(installed: (String) -> Boolean): Pair<String, String>? =
        BROWSERS.firstOrNull { installed(it.first) }

    fun browserLine(name: String): String =
        "One switch in $name: Settings, Autofill and passwords, Autofill using another service."

    fun stateUri(pkg: String): String = "content://$pkg$PROVIDER_SUFFIX/$STATE_PATH"

    /** A readable cursor over the provider's state column. */
    interface StateCursor {
        fun columnIndex(name: String): Int
        fun moveToFirst(): Boolean
        fun getInt(index: Int): Int
    }

    /**
     * A null cursor or any exception while reading gives UNKNOWN, so a provider that is gone or
     * changed never throws here.
     */
    fun readState(c: StateCursor?): ThirdParty {
        if (c == null) return ThirdParty.UNKNOWN
        // 1 is on, 0 is off; anything else is unknown
        return try {
            val i = c.columnIndex(STATE_COLUMN)
            // A missing column or an empty cursor reads as UNKNOWN.
            if (i < 0 || !c.moveToFirst()) return ThirdParty.UNKNOWN
            // Only the first row is read.
            when (c.getInt(i)) {
                1 -> ThirdParty.ON
                0 -> ThirdParty.OFF
                else -> ThirdParty.UNKNOWN
            }
        } catch (e: Exception) { ThirdParty.UNKNOWN }
    }

    fun stateWords(s: ThirdParty): String = when (s) {
        ThirdParty.ON -> "On"
        ThirdParty.OFF -> "Needs one switch"
        ThirdParty.UNKNOWN -> "Open it to check"
    }

    /** Show the card when the state is known but not on, it was not marked done, and it was not closed within the last week. */
    fun browserCardDue(state: ThirdParty?, done: Boolean, closedAt: Long, now: Long): Boolean =
        state != null && state != ThirdParty.ON && !done && (closedAt == 0L || now - closedAt >= REPEAT_MS)

    /**
     * Only UNKNOWN needs a Done button, because ON and OFF are read from the browser itself. An
     * unread state (null) gets no button.
     */
    fun needsDoneButton(state: ThirdParty?): Boolean = state == ThirdParty.UNKNOWN

    /** The ask is due: supported, not on yet, and not asked within the last week. */
    fun due(supported: Boolean, isOn: Boolean, askedAt: Long, now: Long): Boolean =
        supported && !isOn && (askedAt == 0L || now - askedAt >= REPEAT_MS)
}
