package org.zalvotix.admin.caps

import kotlin.text.Regex

// Plain mode escalates with `sudo -n` only when logged in non-root.

object Plain {
    /**
     * Same PATH and locale setup as the probe. Non-root runs use "sudo -n", so commands fail
     * instead of prompting.
     */
    const val PREAMBLE = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n"

    // Validators for words, interface names and unit names.
    private val WORD = Regex("[A-Za-z0-9._:/@+-]+")
    /**
     * At most 15 characters, matching the Linux interface name limit.
     */
    private val IFACE = Regex("[A-Za-z0-9_=+.-]{1,15}")
    private val UNIT = Regex("[A-Za-z0-9:_.@][A-Za-z0-9:_.@\\\\-]{0,99}")
    fun word(w: String) = WORD.matches(w)
    fun iface(w: String) = IFACE.matches(w)
    fun unit(w: String) = UNIT.matches(w)
}
