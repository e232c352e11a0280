package org.zalvotix.vault.ui

/**
 * The Vault's global fill shortcut — default Ctrl+Alt+V.
 */
data class Shortcut(val ctrl: Boolean, val alt: Boolean, val shift: Boolean, val meta: Boolean, val key: String) {

    /** Display form, e.g. "Ctrl+Alt+V". */
    override fun toString(): String {
        val p = buildList {
            if (ctrl) add("Ctrl"); if (alt) add("Alt"); if (shift) add("Shift"); if (meta) add("Meta"); add(key)
        }
        return p.joinToString("+")
    }

    /** Qt key code: Qt.KeyboardModifier flags OR'd with the Qt.Key code of [key]. */
    fun qtKey(): Int {
        // Bits are Qt's Control, Alt, Shift and Meta modifier flags. For example, Ctrl+Alt+V gives
        // 0x0400_0000 | 0x0800_0000 | 0x56 = 0x0C00_0056.
        val mods = (if (ctrl) 0x0400_0000 else 0) or (if (alt) 0x0800_0000 else 0) or
                   (if (shift) 0x0200_0000 else 0) or (if (meta) 0x1000_0000 else 0)
        return mods or qtCode(key)
    }

    /** Portal shortcut trigger string, e.g. "CTRL+ALT+v". */
    fun portalTrigger(): String {
        val p = buildList {
            if (ctrl) add("CTRL"); if (alt) add("ALT"); if (shift) add("SHIFT"); if (meta) add("LOGO")
            // Single-character keys are lowercased, while "Space" and F-keys keep their case, so
            // the default becomes "CTRL+ALT+v".
            add(if (key.length == 1) key.lowercase() else key)
        }
        return p.joinToString("+")
    }

    companion object {
        val DEFAULT = Shortcut(ctrl = true, alt = true, shift = false, meta = false, key = "V")

        /** A letter A–Z, a digit 0–9, F1–F12, or "Space". */
        private fun validKey(k: String) = (k.length == 1 && (k[0] in 'A'..'Z' || k[0] in '0'..'9')) ||
                k.matches(Regex("F([1-9]|1[0-2])")) || k == "Space"

        /**
         * Only keys that pass validKey reach here. F-keys count up from 0x0100002F, so "F1" gives
         * 0x01000030 and "F12" gives 0x0100003B.
         */
        private fun qtCode(k: String): Int = when {
            k.length == 1 -> k[0].code            // A–Z and 0–9 are their own Qt key codes
            k == "Space" -> 0x20
            else -> 0x0100002F + k.substring(1).toInt()   // F1–F12
        }

        /** Parse "Ctrl+Alt+V" (any order, any case, aliases). Null if malformed, or unsafe to grab. */
        fun parse(text: String): Shortcut? {
            // Empty segments are dropped, so "Ctrl++V" parses as Ctrl+V and a literal "+" key
            // cannot be written.
            val parts = text.split('+').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            var ctrl = false; var alt = false; var shift = false; var meta = false
            // Every part but the last must be a modifier, and repeating one is harmless.
            for (mod in parts.dropLast(1)) when (mod.lowercase()) {
                "ctrl", "control" -> ctrl = true
                "alt" -> alt = true
                "shift" -> shift = true
                "meta", "super", "win", "logo" -> meta = true
                else -> return null
            }
            // "space" in any case becomes "Space". Everything else is uppercased, so "f5" becomes
            // "F5" and "v" becomes "V".
            val raw = parts.last(); val key = if (raw.length == 1 || !raw.equals("space", true)) raw.uppercase() else "Space"
            if (!validKey(key)) return null
            val s = Shortcut(ctrl, alt, shift, meta, key)
            // Refuse a bare or Shift-only key: require Ctrl, Alt or Meta, or an F-key.
            return if (ctrl || alt || meta || key.matches(Regex("F\\d+"))) s else null
        }
    }
}
