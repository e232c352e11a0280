package org.zalvotix.vault.ui

// The key steps that type a login: username, Tab, password, optional Enter.
object TypeSequence {
    const val TAB = 0xFF09
    const val RETURN = 0xFF0D

    fun build(username: String, password: String, pressEnter: Boolean): List<TypeStep> = buildList {
        if (username.isNotEmpty()) add(TypeStep.Text(username))
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // Tab moves to the password field; a short pause lets the form settle.
            add(TypeStep.Tab)
            add(TypeStep.Pause(120))
        }
        if (password.isNotEmpty()) add(TypeStep.Text(password))
        if (pressEnter && (username.isNotEmpty() || password.isNotEmpty())) {
            // Pause so the password field settles before Enter.
            add(TypeStep.Pause(80))
            add(TypeStep.Enter)
        }
    }

    // A string as X11 keysyms: printable ASCII and Latin-1 map to themselves;
    // the rest of Unicode is the (0x01000000 | codepoint) "Unicode keysym" encoding.
    fun keysyms(text: String): List<Int> = buildList {
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            i += Character.charCount(cp)
            add(
                when {
                    cp == '\n'.code || cp == '\r'.code -> RETURN
                    cp == '\t'.code -> TAB
                    cp in 0x20..0x7e || cp in 0xa0..0xff -> cp
                    cp < 0x20 -> continue // other control chars have no keysym
                    else -> 0x01000000 or cp
                },
            )
        }
    }
}
