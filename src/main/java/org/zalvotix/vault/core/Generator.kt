package org.zalvotix.vault.core

/**
 * Password and phrase generation by rejection sampling over random bytes from BwCrypto.random.
 */
object Generator {

    private const val LOWER = "abcdefghijkmnopqrstuvwxyz"     // no l
    private const val UPPER = "ABCDEFGHJKLMNPQRSTUVWXYZ"      // no I, O
    private const val DIGITS = "23456789"                     // no 0, 1
    private const val SYMBOLS = ""

    /** Uniform random below [n] by bounded rejection - no hidden bias. */
    private fun below(n: Int): Int {
        val limit = Int.MAX_VALUE - (Int.MAX_VALUE % n)
        while (true) {
            val b = BwCrypto.random(4)
            val v = ((b[0].toInt() and 0x7F) shl 24) or ((b[1].toInt() and 0xFF) shl 16) or
                ((b[2].toInt() and 0xFF) shl 8) or (b[3].toInt() and 0xFF)
            if (v < limit) return v % n
        }
    }

    /** A random password with at least one character of each chosen class. */
    fun characters(
        length: Int, upper: Boolean = true, lower: Boolean = true,
        digits: Boolean = true, symbols: Boolean = false,
    ): String {
        val sets = listOfNotNull(
            if (lower) LOWER else null, if (upper) UPPER else null,
            if (digits) DIGITS else null, if (symbols) SYMBOLS else null,
        ).ifEmpty { listOf(LOWER) }
        val len = length.coerceIn(sets.size, 128)
        val all = sets.joinToString("")
        val out = CharArray(len) { all[below(all.length)] }
        // plant one guaranteed char of each wanted class at a random distinct position
        val slots = (0 until len).toMutableList()
        for (set in sets) out[slots.removeAt(below(slots.size))] = set[below(set.length)]
        return String(out)
    }

    /** A passphrase of 2 to 12 words from [WORDS], optionally capitalised and ending in a number below 100. */
    fun words(count: Int, separator: String = "-", capitals: Boolean = false,
              number: Boolean = false): String {
        val n = count.coerceIn(2, 12)
        val picked = (1..n).map {
            val w = WORDS[below(WORDS.size)]
            if (capitals && w.isNotEmpty()) w[0].uppercase() + w.substring(1) else w
        }
        var line = picked.joinToString(separator)
        if (number) line += separator + below(100)
        return line
    }

    /** The word list [words] picks from. */
    val WORDS = ("acorn amber anchor apple arrow aspen atlas autumn badge baker banjo basil beacon berry "
        + "birch bison blossom bonfire breeze bridge brook cabin cactus candle canyon carpet castle cedar "
        + "cherry cliff clover cobalt comet copper coral cotton cradle crystal daisy delta desert dolphin "
        + "dragon dune eagle ember falcon feather fern fiddle field flame forest fossil fox galaxy garden "
        + "garnet ginger glacier granite harbor hazel heron hickory honey horizon island ivory jade jasmine "
        + "jungle kettle lantern lark lemon lilac linen lotus lunar maple marble meadow meteor mist mosaic "
        + "mountain nectar nutmeg oasis ocean olive onyx orchard otter paddle pebble pepper pine planet plum "
        + "pond poppy prairie quartz quill rabbit raven reef ribbon river robin saddle saffron sage sailor "
        + "salmon sandal sierra silver sparrow spruce summit sunset swallow thistle thunder timber topaz tulip "
        + "tundra velvet violet walnut willow winter wren yarrow zephyr"
        ).split(*charArrayOf())
}
