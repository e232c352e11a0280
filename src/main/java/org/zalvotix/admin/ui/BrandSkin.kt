package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Reads and checks `skin.json`, which describes the pictures, colours, fonts and layout of a brand skin.
 * Pictures live under `art/` and fonts under `fonts/` in the brand folder.
 */
object BrandSkin {
    // The live skin. Null until one is put on.
    var current: SkinData? = null
        set(v) {
            // An empty skin is stored as null, so readers never see a skin with nothing to paint.
            field = v?.takeIf { !it.isEmpty }
            // Cached assets belong to the old skin
            SkinAssets.clear()
            // This runs on every assignment, including null or the same value, so anything keyed
            // on rev refreshes each time.
            rev++
        }

    // Bumps every time the skin changes
    var rev = 0
        private set

    // The keys skin.json may hold
    val KEYS: List<String> = listOf(
        "container", "containerBody", "containerBlur",
        "row", "rowHover", "rowWarn", "rowError",
        "chip", "chipHover",
        "backdrop", "backdropDim",
        "buttonPrimary", "buttonSecondary", "tab", "tabSelected", "header",
        "fontBody", "fontTitle",
        "titleAccent",
        "rowSelected",
        "backdropMotion",
        "layout",
    )

    // The surfaces that are painted art. containerBody is a colour, kept separate.
    private val ART_KEYS = setOf(
        "container", "row", "rowHover", "rowWarn", "rowError",
        "chip", "chipHover", "buttonPrimary", "buttonSecondary",
        "tab", "tabSelected", "header",
        "rowSelected",
    )

    // Art surfaces that may also carry a text colour
    private val TEXT_KEYS = setOf("buttonPrimary", "buttonSecondary", "tab", "tabSelected")

    /** Reads `skin.json`. null when it is blank, not a JSON object, or has nothing to paint. */
    // Unknown keys are skipped, and a value that does not fit is read as if it were left out.
    fun parse(json: String): SkinData? {
        if (json.isBlank()) return null
        val skin = runCatching {
            // A top-level array or other non-object fails the cast and is treated like unreadable
            // JSON.
            Json.parseToJsonElement(json) as JsonObject
        }.getOrNull() ?: return null
        // The title gradient: 2 or 3 colours, anything else means none
        val accent = (skin["titleAccent"] as? JsonArray)?.mapNotNull { colour(str(it)) }
            ?.takeIf { it.size in 2..3 } ?: emptyList()
        val parsed = SkinData(
            container = parseArt(skin, "container"),
            containerBody = colour(str(skin["containerBody"])),
            containerBlur = parseNum(skin, "containerBlur", 8f),
            row = parseArt(skin, "row"),
            rowHover = parseArt(skin, "rowHover"),
            rowWarn = parseArt(skin, "rowWarn"),
            rowError = parseArt(skin, "rowError"),
            chip = parseArt(skin, "chip"),
            chipHover = parseArt(skin, "chipHover"),
            backdrop = str(skin["backdrop"])?.takeIf { safePath(it, "art/") },
            backdropDim = parseNum(skin, "backdropDim", 1f),
            buttonPrimary = parseArt(skin, "buttonPrimary"),
            buttonSecondary = parseArt(skin, "buttonSecondary"),
            tab = parseArt(skin, "tab"),
            tabSelected = parseArt(skin, "tabSelected"),
            header = parseArt(skin, "header"),
            fontBody = parseFont(skin, "fontBody"),
            fontTitle = parseFont(skin, "fontTitle"),
            titleAccent = accent,
            rowSelected = parseArt(skin, "rowSelected"),
            backdropMotion = (skin["backdropMotion"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: true,
            layout = layoutOf(skin["layout"] as? JsonObject),
        )
        // A file of nothing paintable is not a skin
        return parsed.takeIf { !it.isEmpty }
    }

    // Each screen structure named under layout, absent or unknown values fall back on the first allowed one.
    private fun layoutOf(o: JsonObject?): SkinLayout {
        if (o == null) return SkinLayout()
        // Each key here must exist in SkinLayout.VALUES, because getValue throws for a missing
        // key.
        fun face(key: String) = layoutOfV(o, key)
        return SkinLayout(
            face("nav"), face("dashboard"),
            face("pageHeader"), face("serverPage"),
        )
    }

    /**
     * A value that is absent, not a string, or not allowed falls back to the first allowed value.
     */
    private fun layoutOfV(o: JsonObject, key: String): String =
        (str(o[key])?.takeIf { it in SkinLayout.VALUES.getValue(key) }) ?: SkinLayout.VALUES.getValue(key).first()

    // One art surface; buttons and tabs may also carry a text colour
    private fun parseArt(skin: JsonObject, key: String): SkinArt? =
        (skin[key] as? JsonObject)?.let { artOf(it, textBacked = key in TEXT_KEYS) }

    // One font set; without a regular file there is none
    private fun parseFont(skin: JsonObject, key: String): SkinFont? {
        val trio = skin[key] as? JsonObject ?: return null
        // Semibold and bold may be null. Only regular is required.
        val regular = str(trio["regular"]) ?: return null
        return SkinFont(regular, str(trio["semibold"]), str(trio["bold"]))
    }

    // A number from 0 to max, or 0 when it is missing or out of range
    private fun parseNum(obj: JsonObject, key: String, max: Float): Float =
        (obj[key] as? JsonPrimitive)?.doubleOrNull?.toFloat()?.takeIf { it in 0f..max } ?: 0f

    /**
     * Only JSON strings count, so a number or boolean gives null.
     */
    private fun str(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.content

    /** `#rrggbb` or `#rrggbbaa`. null on anything else. */
    fun colour(s: String?): Color? {
        // matches needs the whole string, so only lengths 7 or 9 get through.
        if (s == null || !s.matches(Regex("#[0-9a-fA-F]{6}([0-9a-fA-F]{2})?"))) return null
        // Six digits get a solid alpha; with eight, the alpha byte moves from the end to the front
        val rgb = s.substring(1).toLong(16)
        // Six digits get full alpha, so "#112233" becomes 0xff112233. With eight, "#11223344"
        // reads as 0x11223344, then shifting right by 8 gives 0x112233 and the last byte 0x44
        // moves to the top, giving 0x44112233 in ARGB order.
        return Color(if (s.length == 7) rgb or 0xff000000L else (rgb ushr 8) or ((rgb and 0xff) shl 24))
    }

    // A relative path under the given folder of the brand, with no way out of it
    private fun safePath(p: String, under: String): Boolean =
        p.startsWith(under) && ".." !in p && '\\' !in p && p.length > under.length

    private fun edges(e: JsonElement?): Edges? = when (e) {
        // One number means all four edges; a list holds 1, 2 or 4 numbers
        is JsonPrimitive -> e.doubleOrNull?.toFloat()?.let { Edges.all(it) }
        is JsonArray -> e.map { (it as? JsonPrimitive)?.doubleOrNull?.toFloat() }
            .takeIf { it.all { n -> n != null } }?.map { it!! }?.let {
                // A list of three numbers, or of any size other than 1, 2 or 4, gives null, so the
                // whole art surface is dropped.
                when (it.size) {
                    1 -> Edges.all(it[0])
                    // Two numbers are [top/bottom, right/left]. Four are [top, right, bottom,
                    // left].
                    2 -> Edges(it[0], it[1], it[0], it[1])
                    4 -> Edges(it[0], it[1], it[2], it[3])
                    else -> null
                }
            }
        else -> null
    }

    private fun artOf(o: JsonObject, textBacked: Boolean): SkinArt? {
        // A missing image, or one outside art/, drops the whole surface.
        val image = str(o["image"])?.takeIf { safePath(it, "art/") } ?: return null
        val slice = edges(o["slice"]) ?: return null
        // Without a width, the slice also gives the drawn border
        val draw = edges(o["width"] ?: o["slice"]) ?: return null
        // Negative edges drop the surface. Whole pixels and the 64 dp limit are enforced only by
        // check, not by parse.
        if (listOf(slice.top, slice.right, slice.bottom, slice.left, draw.top, draw.right, draw.bottom, draw.left)
                .any { it < 0f }) return null
        // fill defaults to true. The text colour is read only for buttons and tabs.
        return SkinArt(
            image,
            slice,
            draw,
            (o["fill"] as? JsonPrimitive)?.booleanOrNull ?: true,
            if (textBacked) colour(str(o["text"])) else null,
        )
    }

    // Lists every problem in a skin.json, each line starting with "skin.json: ".
    // read gives the bytes of a file in the brand folder, or null when there is none.
    fun check(json: String, read: (String) -> ByteArray?): List<String> {
        val out = mutableListOf<String>()
        // Unlike parse, this uses a safe cast, so a non-object comes back as null rather than
        // throwing.
        val skin = runCatching { Json.parseToJsonElement(json) as? JsonObject }
            .getOrNull()
        if (skin == null) return listOf("skin.json: it must be one object like {\"container\": {\"image\": \"art/frame.png\", \"slice\": 20, \"width\": 20}}")
        // Unknown keys are reported here. The loop below still visits them but matches no branch.
        skin.keys.forEach { if (it !in KEYS) bad(out, "'$it' is not something this app knows. Known: ${KEYS.joinToString(", ")}.") }
        for ((key, value) in skin) when {
            // A null is read as if the key were left out, so say so
            value is JsonNull -> bad(out, "$key is null. Leave it out instead.")
            key in ART_KEYS -> checkArt(skin, out, read, key)
            key == "containerBody" -> checkColourOk(out, key, value, withAlpha = true)
            key == "containerBlur" -> checkNumber(skin, out, key, max = 8f, unit = " (dp)")
            key == "backdropDim" -> checkNumber(skin, out, key, max = 1f, unit = "")
            // The extension is checked first, then the bytes. A file is accepted if its content is
            // PNG or JPEG, whatever the extension.
            key == "backdrop" -> check(read, out, key, str(value), "art/", listOf("png", "jpg", "jpeg"))
                ?.let { if (pngSize(it) == null && !isJpeg(it)) bad(out, "backdrop: ${str(value)} is not a PNG or JPEG picture.") }
            key == "fontBody" || key == "fontTitle" -> checkFont(skin, out, read, key)
            key == "backdropMotion" ->
                if ((value as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == null)
                    bad(out, "backdropMotion must be true or false (false: no moving pattern over the backdrop).")
            key == "layout" -> {
                val lay = value as? JsonObject
                if (lay == null) {
                    bad(out, "layout must be an object like {\"nav\": \"top\", \"dashboard\": \"grid\"}.")
                } else for ((ln, lv) in lay) {
                    val allowed = SkinLayout.VALUES[ln]
                    when {
                        allowed == null -> bad(out, "layout: '$ln' is not known. Known: ${SkinLayout.VALUES.keys.joinToString(", ")}.")
                        // A non-string value gives null from str, which is never in allowed, so it
                        // is reported.
                        str(lv) !in allowed -> bad(out, "layout.$ln is $lv, which is not one of ${allowed.joinToString(", ") { "\"$it\"" }}.")
                    }
                }
            }
            key == "titleAccent" -> {
                val stops = value as? JsonArray
                if (stops == null || stops.size !in 2..3) bad(out, "titleAccent must be a list of 2 or 3 colours, like [\"#ffb347\", \"#ff5e62\"].")
                else stops.forEachIndexed { i, c -> checkColourOk(out, "titleAccent[$i]", c, withAlpha = false) }
            }
        }
        // The blur works on the backdrop picture, so it means nothing without one
        if (skin["containerBlur"] != null && skin["backdrop"] == null)
            bad(out, "containerBlur blurs the backdrop picture behind a container: it needs a backdrop.")
        return out
    }

    /**
     * Every message gets the same prefix so callers can tell which file it came from.
     */
    private fun bad(out: MutableList<String>, msg: String) {
        out += "skin.json: $msg"
    }

    // A colour is #rrggbb; #rrggbbaa is allowed only where withAlpha is set
    private fun checkColourOk(out: MutableList<String>, key: String, value: JsonElement?, withAlpha: Boolean) {
        val s = str(value)
        // Without alpha, an eight-digit colour parses but is refused by its length of 7.
        if (s == null || colour(s) == null || (!withAlpha && s.length != 7))
            bad(out, "$key is ${value ?: "missing"}, which is not a colour. Write it as ${if (withAlpha) "#rrggbbaa (the last two are how see-through: 00 clear, ff solid), for example #0b1220cc" else "#rrggbb, for example #f5f7fa"}.")
    }

    private fun checkNumber(skin: JsonObject, out: MutableList<String>, key: String, max: Float, unit: String) {
        val n = (skin[key] as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull
        // A whole max prints without a decimal: 8f shows as "8", and 0.5f would show as "0.5".
        if (n == null || n !in 0.0..max.toDouble()) bad(out, "$key must be a number from 0 to ${max.let { v -> if (v == v.toInt().toFloat()) v.toInt() else v }}$unit.")
    }

    // Every file a skin names: under its folder, with one of the given extensions, and present in the brand.
    // Returns its bytes, or null after reporting the problem.
    private fun check(read: (String) -> ByteArray?, out: MutableList<String>, key: String, value: String?, folder: String, exts: List<String>): ByteArray? {
        // Each step reports at most one problem and stops, so a file gets a single message:
        // missing, then path, then extension, then absent.
        if (value == null) { bad(out, "$key needs a file, like \"$folder" + "name.${exts.first()}\"."); return null }
        if (!safePath(value, folder)) {
            bad(out, "$key: '$value' must be a file in the $folder folder of the brand, like \"$folder" + "name.${exts.first()}\".")
            return null
        }
        // Extensions are matched case-insensitively, so "art/A.PNG" passes.
        if (exts.none { value.lowercase().endsWith(".$it") }) {
            bad(out, "$key: '$value' must be a ${exts.joinToString(" or ") { it.uppercase() }} file.")
            return null
        }
        return read(value)
            ?: run { bad(out, "$key: there is no file $value in the brand folder."); null }
    }

    private fun checkArt(skin: JsonObject, out: MutableList<String>, read: (String) -> ByteArray?, key: String) {
        val o = skin[key] as? JsonObject
        if (o == null) { bad(out, "$key must be an object like {\"image\": \"art/$key.png\", \"slice\": 20, \"width\": 20}."); return }
        for (k in o.keys) {
            // "text" is allowed only on the keys that can carry a text colour.
            if (k !in setOf("image", "slice", "width", "fill") && (k != "text" || key !in TEXT_KEYS))
                bad(out, "$key: '$k' is not known. Use image, slice, width, fill${if (key in TEXT_KEYS) " and text" else ""}.")
        }
        // Art surfaces accept only PNG. JPEG is for the backdrop alone.
        val image = check(read, out, "$key.image", str(o["image"]), "art/", listOf("png"))
        val size = image?.let { pngSize(it) }
        if (image != null && size == null) bad(out, "$key: ${str(o["image"])} is not a PNG picture.")
        // The slice edges must be whole pixels and leave a middle in the picture
        val slice = edges(o["slice"])
        if (slice == null) bad(out, "$key.slice must be a number of pixels, or a list of 2 or 4 ([top, right, bottom, left]).")
        else {
            listOf(slice.top, slice.right, slice.bottom, slice.left).let { s ->
                when {
                    s.any { it < 0f || it != it.toInt().toFloat() } ->
                        bad(out, "$key.slice must be whole numbers of pixels, 0 or more.")
                    // The size is known only for a readable PNG. For example, slice 20 on a 40 x
                    // 40 picture cuts 40 x 40 and leaves no middle.
                    size != null && (slice.left + slice.right >= size.first || slice.top + slice.bottom >= size.second) ->
                        bad(out, "$key.slice cuts ${slice.left.toInt() + slice.right.toInt()} x ${slice.top.toInt() + slice.bottom.toInt()} pixels off a picture of ${size.first} x ${size.second}: nothing would be left for the middle.")
                }
            }
        }
        if (o["width"] != null) {
            val w = edges(o["width"])
            // This runs only when width is given. Otherwise the slice doubles as the drawn border
            // and is not range-checked here.
            if (w == null || listOf(w.top, w.right, w.bottom, w.left).any { it < 0f || it > 64f })
                bad(out, "$key.width must be a size from 0 to 64 (dp), or a list of 2 or 4.")
        }
        if (o["fill"] != null && (o["fill"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull == null)
            bad(out, "$key.fill must be true or false.")
        if (o["text"] != null && key in TEXT_KEYS) checkColourOk(out, "$key.text", o["text"], withAlpha = false)
    }

    // A font set names up to three files and needs at least regular.
    // Each must be a real TrueType, OpenType or WOFF2 file under fonts/.
    private fun checkFont(skin: JsonObject, out: MutableList<String>, read: (String) -> ByteArray?, key: String) {
        val o = skin[key] as? JsonObject
        if (o == null) {
            bad(out, "$key must be an object like {\"regular\": \"fonts/Body-Regular.ttf\", \"semibold\": \"fonts/Body-SemiBold.ttf\", \"bold\": \"fonts/Body-Bold.ttf\"}.")
            return
        }
        for (k in o.keys) if (k !in setOf("regular", "semibold", "bold"))
            bad(out, "$key: '$k' is not known. Use regular, semibold and bold.")
        // The remaining slots are still checked after a missing regular.
        if (o["regular"] == null) bad(out, "$key needs at least \"regular\".")
        for (slot in listOf("regular", "semibold", "bold")) {
            val value = o[slot] ?: continue
            val file = check(read, out, "$key.$slot", str(value), "fonts/", listOf("ttf", "otf", "woff2")) ?: continue
            if (fontKind(file) == null) bad(out, "$key.$slot: ${str(value)} is not a TrueType, OpenType or WOFF2 font.")
        }
    }

    // Width and height from a PNG header, or null when the bytes are not a PNG.
    fun pngSize(b: ByteArray): Pair<Int, Int>? {
        val head = byteArrayOf(0x89.toByte(), 80, 78, 71, 13, 10, 26, 10)
        // Width and height sit at offsets 16 and 20, so anything shorter than 24 bytes cannot be a
        // usable header.
        if (b.size < 24 || !head.indices.all { b[it] == head[it] }) return null
        // A zero width or height is treated as not a PNG.
        return (pngInt(b, 16) to pngInt(b, 20)).takeIf { it.first > 0 && it.second > 0 }
    }

    // A big-endian 32 bit number at i
    private fun pngInt(b: ByteArray, i: Int) =
        ((b[i].toInt() and 0xff) shl 24) or ((b[i + 1].toInt() and 0xff) shl 16) or
            ((b[i + 2].toInt() and 0xff) shl 8) or (b[i + 3].toInt() and 0xff)

    // Whether the bytes start like a JPEG. The backdrop is the one picture that may be a JPEG.
    private fun isJpeg(b: ByteArray) = b.size > 3 &&
        b[0] == 0xff.toByte() && b[1] == 0xd8.toByte() && b[2] == 0xff.toByte()

    // The font format by its first four bytes: "ttf", "otf" or "woff2", or null for anything else.
    fun fontKind(b: ByteArray): String? {
        // Fewer than four bytes cannot hold a format tag.
        if (b.size < 4) return null
        val head = b.copyOfRange(0, 4)
        return when {
            // Two different four-byte tags both mean "ttf".
            head.contentEquals(byteArrayOf(0, 1, 0, 0)) || head.decodeToString() == "true" -> "ttf"
            head.decodeToString() == "OTTO" -> "otf"
            head.decodeToString() == "wOF2" -> "woff2"
            else -> null
        }
    }

}
