/*
 * Builds twelve fixed Palette values when the object is first used and exposes them in one ordered
 * list. Each palette is made from colors produced by two private helpers. opaque ORs full alpha
 * into a 24-bit literal, so 0x5FE0FF becomes 0xFF5FE0FF before Compose's Color(Long) reads it as
 * ARGB. rgba divides each 0..255 channel by 255, so rgba(8, 110, 160, 0.75f) yields about 0.031,
 * 0.431 and 0.627, with alpha 0.75. Every entry passes fourteen positional colors, a mode label
 * ("Dark", "Black" or "Light") and a second string formed as "night-" plus its id.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

// Predefined palettes: the dark ones first, then the light ones.
object ThemeCatalog {

    /**
     * After the two strings, the dark-style entries switch to named arguments, so every Palette
     * parameter they do not name takes its default value. In this entry portalA and portalB are
     * equal and portalMode is 0f. Here the fourteenth positional color differs from the second; in
     * every other entry the two are the same.
     */
    val OCEAN = Palette(
        "ocean", "Ocean",
        opaque(0x5FE0FF),
        opaque(0x3D7DFF),
        opaque(0x0B7FB0),
        opaque(0x1557B8),
        opaque(0x1D4F9A),
        opaque(0x12306A),
        opaque(0x0A1634),
        opaque(0x0A1434),
        opaque(0x0F2152),
        opaque(0x060B22),
        rgba(8, 110, 160, 0.75f),
        rgba(28, 64, 168, 0.85f),
        rgba(12, 32, 96, 0.8f),
        opaque(0x7AA8FF),
        "Dark", "night-glass",
        portalA = opaque(0x26C7FF),
        portalB = opaque(0x26C7FF),
        portalMode = 0f,
        portalBg0 = opaque(0x0C1A48),
        portalBg1 = opaque(0x173A7C),
        red = opaque(0xFF8A84),
    )

    /**
     * The two portal colors differ here, and portalMode is 4f; the only other entry using 4f is
     * VIOLET.
     */
    val AURORA = Palette(
        "aurora", "Aurora",
        opaque(0x5EEAD4),
        opaque(0xA3E635),
        opaque(0x0B8274),
        opaque(0x0A5C72),
        opaque(0x0F5A66),
        opaque(0x0B3A4C),
        opaque(0x07182A),
        opaque(0x07161F),
        opaque(0x0B2A30),
        opaque(0x05101A),
        rgba(16, 150, 110, 0.65f),
        rgba(14, 100, 140, 0.9f),
        rgba(10, 60, 80, 0.8f),
        opaque(0xA3E635),
        "Dark", "night-aurora",
        portalA = opaque(0x45E3C8),
        portalB = opaque(0x9BE15D),
        portalMode = 4f,
        portalBg0 = opaque(0x05202A),
        portalBg1 = opaque(0x0C3B44),
        red = opaque(0xFF8F95),
    )

    /**
     * Shares portalMode 4f with AURORA, and its two portal colors differ. Its first, second and
     * fourteenth colors are the same values OBSIDIAN uses.
     */
    val VIOLET = Palette(
        "violet", "Violet",
        opaque(0xB79BFF),
        opaque(0xFF9BD6),
        opaque(0x7C4DFF),
        opaque(0x4B2BD1),
        opaque(0x4A2A9A),
        opaque(0x2C1768),
        opaque(0x150B34),
        opaque(0x140A38),
        opaque(0x231258),
        opaque(0x0B0626),
        rgba(150, 60, 200, 0.6f),
        rgba(100, 50, 210, 0.92f),
        rgba(60, 24, 130, 0.8f),
        opaque(0xFF9BD6),
        "Dark", "night-violet",
        portalA = opaque(0xA98BFF),
        portalB = opaque(0xFF8FD0),
        portalMode = 4f,
        portalBg0 = opaque(0x170C3E),
        portalBg1 = opaque(0x34186F),
        red = opaque(0xFF8A84),
    )

    /**
     * This is the only entry whose portalMode is 1f. Its portal colors differ, and it overrides
     * red with a value of its own.
     */
    val EMBER = Palette(
        "ember", "Ember",
        opaque(0xFFB36B),
        opaque(0xFF7A9A),
        opaque(0xC2410C),
        opaque(0x9F1239),
        opaque(0x6A2A4A),
        opaque(0x3C1A40),
        opaque(0x1A0D26),
        opaque(0x1A0A24),
        opaque(0x2C1236),
        opaque(0x0E0618),
        rgba(214, 90, 70, 0.55f),
        rgba(120, 40, 120, 0.9f),
        rgba(70, 22, 80, 0.8f),
        opaque(0xFF7A9A),
        "Dark", "night-ember",
        portalA = opaque(0xFFAE4A),
        portalB = opaque(0xFF7A3D),
        portalMode = 1f,
        portalBg0 = opaque(0x2C1210),
        portalBg1 = opaque(0x57230F),
        red = opaque(0xFF9A8A),
    )

    /**
     * Labelled "Dark" but given portalMode 0f, even though portalA and portalB differ. It also
     * sets its own red.
     */
    val ROSE = Palette(
        "rose", "Rose",
        opaque(0xFF9CCF),
        opaque(0xFFB36B),
        opaque(0xC2185B),
        opaque(0x8E1A6C),
        opaque(0x802854),
        opaque(0x501B36),
        opaque(0x290F1C),
        opaque(0x2C111F),
        opaque(0x461B30),
        opaque(0x1A0A12),
        rgba(136, 37, 50, 0.6f),
        rgba(122, 31, 77, 0.85f),
        rgba(70, 22, 63, 0.8f),
        opaque(0xFFB36B),
        "Dark", "night-rose",
        portalA = opaque(0xFF8EC4),
        portalB = opaque(0xFFB3A7),
        portalMode = 0f,
        portalBg0 = opaque(0x301221),
        portalBg1 = opaque(0x58223D),
        red = opaque(0xFF93A3),
    )

    /**
     * Its first and third positional colors match OCEAN's. portalA repeats its first color and
     * portalB repeats its second, with portalMode 0f.
     */
    val GRAPHITE = Palette(
        "graphite", "Graphite",
        opaque(0x5FE0FF),
        opaque(0x9CA3AF),
        opaque(0x0B7FB0),
        opaque(0x1D5FA8),
        opaque(0x4D535C),
        opaque(0x31353A),
        opaque(0x1A1C1E),
        opaque(0x1C1E21),
        opaque(0x2D3034),
        opaque(0x101213),
        rgba(75, 81, 99, 0.45f),
        rgba(63, 74, 90, 0.65f),
        rgba(42, 47, 50, 0.6f),
        opaque(0x9CA3AF),
        "Dark", "night-graphite",
        portalA = opaque(0x5FE0FF),
        portalB = opaque(0x9CA3AF),
        portalMode = 0f,
        portalBg0 = opaque(0x1F2124),
        portalBg1 = opaque(0x393C42),
        red = opaque(0xFF8A84),
    )

    /**
     * This is the first of the three "Black" entries. Their rgba alphas run lower (0.3 to 0.6)
     * than those of the "Dark" entries (0.45 to 0.92), and all three use portalMode 0f and the
     * same red value.
     */
    val MIDNIGHT = Palette(
        "midnight", "Midnight",
        opaque(0x5AA9FF),
        opaque(0x7AA8FF),
        opaque(0x1D6FE0),
        opaque(0x1347B0),
        opaque(0x132141),
        opaque(0x0D1529),
        opaque(0x070B15),
        opaque(0x080C16),
        opaque(0x0D1424),
        opaque(0x05070D),
        rgba(17, 23, 69, 0.4f),
        rgba(14, 29, 62, 0.6f),
        rgba(10, 23, 36, 0.55f),
        opaque(0x7AA8FF),
        "Black", "night-midnight",
        portalA = opaque(0x3B8CFF),
        portalB = opaque(0x3B8CFF),
        portalMode = 0f,
        portalBg0 = opaque(0x090D18),
        portalBg1 = opaque(0x10192D),
        red = opaque(0xFF8A84),
    )

    /**
     * Its three rgba overlays are the most transparent in the catalog, with alphas of 0.3, 0.5 and
     * 0.45.
     */
    val ONYX = Palette(
        "onyx", "Onyx",
        opaque(0xE5E7EB),
        opaque(0x94A3B8),
        opaque(0x4B5563),
        opaque(0x2F3640),
        opaque(0x29292B),
        opaque(0x1A1A1C),
        opaque(0x0E0E0E),
        opaque(0x0F0F10),
        opaque(0x181819),
        opaque(0x090909),
        rgba(40, 40, 47, 0.3f),
        rgba(34, 34, 42, 0.5f),
        rgba(22, 22, 24, 0.45f),
        opaque(0x94A3B8),
        "Black", "night-onyx",
        portalA = opaque(0xCBD5E1),
        portalB = opaque(0x94A3B8),
        portalMode = 0f,
        portalBg0 = opaque(0x101011),
        portalBg1 = opaque(0x1E1E1F),
        red = opaque(0xFF8A84),
    )

    /**
     * portalA and portalB are the same value here, and the positional head repeats VIOLET's first,
     * second and fourteenth colors.
     */
    val OBSIDIAN = Palette(
        "obsidian", "Obsidian",
        opaque(0xB79BFF),
        opaque(0xFF9BD6),
        opaque(0x6D3DF0),
        opaque(0x4A22B8),
        opaque(0x29173D),
        opaque(0x1A0F26),
        opaque(0x0E0814),
        opaque(0x0F0915),
        opaque(0x180F21),
        opaque(0x09060C),
        rgba(52, 22, 65, 0.4f),
        rgba(37, 18, 59, 0.6f),
        rgba(17, 13, 33, 0.55f),
        opaque(0xFF9BD6),
        "Black", "night-obsidian",
        portalA = opaque(0xA98BFF),
        portalB = opaque(0xA98BFF),
        portalMode = 0f,
        portalBg0 = opaque(0x100A17),
        portalBg1 = opaque(0x1E132A),
        red = opaque(0xFF8A84),
    )

    /**
     * There are no named arguments here, so after the strings a true and a further positional run
     * fill Palette's parameters strictly in declaration order. Adding or reordering a Palette
     * parameter would therefore shift every one of these values. The run holds fourteen colors,
     * then two equal colors, then 0f, then two colors. Those last two repeat this entry's ninth
     * and tenth positional colors. Within the run, the first and fourth values match, and the
     * fifth through fourteenth are the same ten values in all three "Light" entries.
     */
    val DAYLIGHT = Palette(
        "daylight", "Daylight",
        opaque(0x095F8C),
        opaque(0x3B63C4),
        opaque(0x0A74A3),
        opaque(0x1557B8),
        opaque(0xFFFFFF),
        opaque(0xF1F6FC),
        opaque(0xE4EDF8),
        opaque(0xF6F9FE),
        opaque(0xE7F0FA),
        opaque(0xD9E6F5),
        rgba(120, 190, 235, 0.55f),
        rgba(150, 175, 240, 0.5f),
        rgba(190, 215, 245, 0.7f),
        opaque(0x3B63C4),
        "Light", "night-daylight", true,
        opaque(0x0F1B33),
        opaque(0x333E53),
        opaque(0x4E586B),
        opaque(0x0F1B33),
        opaque(0x126835),
        opaque(0x8A4B00),
        opaque(0xB3202F),
        opaque(0x6D28D9),
        opaque(0x5B21B6),
        opaque(0xB3202F),
        opaque(0x157A3E),
        opaque(0x105F30),
        opaque(0xC0263A),
        opaque(0xA11F31),
        opaque(0x2A9FD6),
        opaque(0x2A9FD6),
        0f,
        opaque(0xE7F0FA),
        opaque(0xD9E6F5),
    )

    /**
     * Follows the same positional layout as DAYLIGHT, and its fifth color is the same 0xFFFFFF.
     * Only the head, the first four tail colors and the repeated pair differ.
     */
    val MINT = Palette(
        "mint", "Mint",
        opaque(0x085C4F),
        opaque(0x4D9A2A),
        opaque(0x0B7A68),
        opaque(0x0A5C72),
        opaque(0xFFFFFF),
        opaque(0xEEF8F4),
        opaque(0xDCEFE8),
        opaque(0xF2FBF7),
        opaque(0xDFF3EC),
        opaque(0xCFE9E0),
        rgba(110, 215, 185, 0.5f),
        rgba(120, 200, 215, 0.45f),
        rgba(180, 230, 215, 0.7f),
        opaque(0x4D9A2A),
        "Light", "night-mint", true,
        opaque(0x0E2A26),
        opaque(0x324B47),
        opaque(0x4D6460),
        opaque(0x0E2A26),
        opaque(0x126835),
        opaque(0x8A4B00),
        opaque(0xB3202F),
        opaque(0x6D28D9),
        opaque(0x5B21B6),
        opaque(0xB3202F),
        opaque(0x157A3E),
        opaque(0x105F30),
        opaque(0xC0263A),
        opaque(0xA11F31),
        opaque(0x2BB59A),
        opaque(0x2BB59A),
        0f,
        opaque(0xDFF3EC),
        opaque(0xCFE9E0),
    )

    /**
     * Follows the same positional layout as the other "Light" entries. Its closing pair again
     * repeats the ninth and tenth positional colors (0xF4EAD7, 0xEBDFC7).
     */
    val SAND = Palette(
        "sand", "Sand",
        opaque(0x8A3D10),
        opaque(0xC2410C),
        opaque(0xB45309),
        opaque(0x9A3412),
        opaque(0xFFFFFF),
        opaque(0xF9F1E2),
        opaque(0xEFE4CF),
        opaque(0xFCF6EA),
        opaque(0xF4EAD7),
        opaque(0xEBDFC7),
        rgba(240, 190, 120, 0.5f),
        rgba(235, 160, 120, 0.4f),
        rgba(245, 220, 170, 0.7f),
        opaque(0xC2410C),
        "Light", "night-sand", true,
        opaque(0x2B2118),
        opaque(0x4C4238),
        opaque(0x655B51),
        opaque(0x2B2118),
        opaque(0x126835),
        opaque(0x8A4B00),
        opaque(0xB3202F),
        opaque(0x6D28D9),
        opaque(0x5B21B6),
        opaque(0xB3202F),
        opaque(0x157A3E),
        opaque(0x105F30),
        opaque(0xC0263A),
        opaque(0xA11F31),
        opaque(0xD98A3D),
        opaque(0xD98A3D),
        0f,
        opaque(0xF4EAD7),
        opaque(0xEBDFC7),
    )

    /**
     * Declared after every palette, so each reference is already initialised when the list is
     * built. The order places six "Dark" entries, then three "Black", then three "Light", and any
     * positional use of this list sees exactly that order. Only entries added here appear in it.
     */
    val all: List<Palette> = listOf(
        OCEAN, AURORA, VIOLET, EMBER, ROSE, GRAPHITE, MIDNIGHT, ONYX, OBSIDIAN,
        DAYLIGHT, MINT, SAND,
    )

    // 0xRRGGBB with full alpha.
    private fun opaque(hex: Long): Color = Color(hex or 0xFF000000L)

    // 0..255 channels plus a 0..1 alpha.
    private fun rgba(r: Int, g: Int, b: Int, al: Float): Color =
        Color(r / 255f, g / 255f, b / 255f, al)
}
