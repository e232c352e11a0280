/*
 * Turns a provider key into a small square logo tile for the admin UI. ProviderLogo first asks
 * ProviderLogos.find for a Logo, matching the key against exact provider ids and then against
 * keywords it contains. On a match, LogoMark draws the bundled image if one decodes, and otherwise
 * a vector parsed from the path data and tinted with the brand colour. With no match, badge builds
 * one- or two-letter initials and a tile colour, taken from a known-name table or a hash-picked
 * palette entry. Parsed vectors and decoded images are kept in maps inside the object and reused
 * across recompositions.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * Provider brand marks: brand-coloured path data on a coloured tile, or a
 * bundled still image, with a coloured initials badge as the no-match
 * fallback.
 *
 * Path marks use a 24x24 viewBox and are rendered via Compose
 * [ImageVector], so they scale crisply at any density.
 *
 * A logo is matched by the provider id first ([byId]) and falls back to
 * keywords contained in the given text ([byWord]).
 */
object ProviderLogos {

    /**
     * One provider mark. The colour fields are 0xAARRGGBB Longs. When bitmap is set, LogoMark uses
     * the image first and falls back to path only if that image can't be loaded.
     */
    class Logo(
        val slug: String,
        /** The logo ink colour. */
        val colour: Long,
        /** 24x24 viewBox path data, single black fill. */
        val path: String,
        /** The tile fill behind the mark. */
        val tileColour: Long = 0xFFF2F5FBL,
        /**
         * When set, the logo is a still image from the
         * `/provider-logos/<bitmap>` resource instead of [path].
         */
        val bitmap: String? = null,
    ) {
        /**
         * Builds a new Color from the ARGB Long on each read, with no stored copy.
         */
        val color: Color get() = Color(colour)
        /**
         * Same conversion for the tile fill. Logos that don't pass tileColour get the light
         * default.
         */
        val tile: Color get() = Color(tileColour)
    }

    /** Known provider marks, keyed by slug. */
    val all: Map<String, Logo> = listOf(
        // alphavps is rendered from a bundled still image rather than a path.
        Logo("alphavps", colour = 0xFFFFFFFFL, path = "", tileColour = 0xFF2C2B7CL, bitmap = "alphavps.png"),
        Logo("desec", colour = 0xFFFFFFFFL, path = "M12 2.2 4 5.3v6.1c0 4.9 3.3 9 8 10.4 4.7-1.4 8-5.5 8-10.4V5.3z", tileColour = 0xFF1F8A7AL),
        Logo("backblaze", colour = 0xFFE21E29L, path = "M9.3108.0003c.6527 1.3502 1.5666 4.0812-1.3887 7.1738-1.8096 1.8796-3.078 3.8487-2.3496 6.0644.3642 1.1037 1.1864 2.5079 2.8867 2.7852.6107.1008 1.3425-.0006 1.7403-.1406 2.4538-.8544 2.098-3.4138 1.5546-5.0469-.07-.2129-.1915-.7333-.2363-.9238-.3726-1.6023.776-2.6562 1.129-3.8047.028-.0925.0534-.1819.0702-.2715.042-.21.067-.423.0781-.6387 0-1.8264-.9882-2.6303-1.7754-3.5996C10.1794.5643 9.3107.0003 9.3107.0003Zm6.2754 6.0175s-.709.3366-1.2188.8829c-.4454.4818-.8635.8789-1.2949 1.8593-.028.14-.0518.2863-.0742.4375-.2325 1.6416 1.1473 3.1446.7187 5.1895-.112.535-.3554.7123-.7812 1.6367-.5098 1.1065-.383 2.588.3594 3.5293.6723.8488 1.879 1.2321 3.0527.9492 2.1065-.5042 3.0646-2.2822 2.8965-4.2851-.1317-1.58-.8154-2.7536-2.754-4.961-.9607-1.0925-1.6072-2.409-1.5624-3.4062.1373-1.2074.6582-1.832.6582-1.832zM4.8928 15.1936c-.0222.0145-.0439.0614-.0586.1602a.0469.0469 0 0 1-.0059.0195v.01c-.1148.5406-.1649 1.823.1153 2.9687.353 1.4427 1.4175 3.902 4.412 5.129 2.5184 1.0336 5.718.5411 7.8497-1.627.5294-.5435.408-.4897-.4883-.2012v-.002c-1.1121.3558-3.5182.5463-4.7676-1-1.5239-1.8852-.4302-3.3633-1.3574-3.1504-3.6164.8348-5.2667-1.4657-5.5469-2.1016-.0023-.002-.0857-.2487-.1523-.205z"),
        Logo("cloudflare", colour = 0xFFF38020L, path = "M16.5088 16.8447c.1475-.5068.0908-.9707-.1553-1.3154-.2246-.3164-.6045-.499-1.0615-.5205l-8.6592-.1123a.1559.1559 0 0 1-.1333-.0713c-.0283-.042-.0351-.0986-.021-.1553.0278-.084.1123-.1484.2036-.1562l8.7359-.1123c1.0351-.0489 2.1601-.8868 2.5537-1.9136l.499-1.3013c.0215-.0561.0293-.1128.0147-.168-.5625-2.5463-2.835-4.4453-5.5499-4.4453-2.5039 0-4.6284 1.6177-5.3876 3.8614-.4927-.3658-1.1187-.5625-1.794-.499-1.2026.119-2.1665 1.083-2.2861 2.2856-.0283.31-.0069.6128.0635.894C1.5683 13.171 0 14.7754 0 16.752c0 .1748.0142.3515.0352.5273.0141.083.0844.1475.1689.1475h15.9814c.0909 0 .1758-.0645.2032-.1553l.12-.4268zm2.7568-5.5634c-.0771 0-.1611 0-.2383.0112-.0566 0-.1054.0415-.127.0976l-.3378 1.1744c-.1475.5068-.0918.9707.1543 1.3164.2256.3164.6055.498 1.0625.5195l1.8437.1133c.0557 0 .1055.0263.1329.0703.0283.043.0351.1074.0214.1562-.0283.084-.1132.1485-.204.1553l-1.921.1123c-1.041.0488-2.1582.8867-2.5527 1.914l-.1406.3585c-.0283.0713.0215.1416.0986.1416h6.5977c.0771 0 .1474-.0489.169-.126.1122-.4082.1757-.837.1757-1.2803 0-2.6025-2.125-4.727-4.7344-4.727"),
        Logo("contabo", colour = 0xFF00AAEBL, path = "M11.336 1.816a6.95 6.95 0 0 0-6.879 5.889 7.88 7.88 0 0 1 2.24-.412A4.855 4.855 0 0 1 11.33 3.92a4.853 4.853 0 0 1 3.45 1.44 4.793 4.793 0 0 1 1.197 2.01 7.633 7.633 0 0 1 .875-.067h.33a8.313 8.313 0 0 1 .976.076 6.95 6.95 0 0 0-6.822-5.564zM6.99 8.224A6.983 6.983 0 0 0 0 15.2a6.978 6.978 0 0 0 6.977 6.976 6.966 6.966 0 0 0 4.933-2.03 691.43 691.43 0 0 0 1.56-1.581l-1.488-1.488-1.55 1.582a4.86 4.86 0 0 1-3.452 1.436A4.881 4.881 0 0 1 2.104 15.2a4.877 4.877 0 0 1 4.876-4.871 4.855 4.855 0 0 1 2.819.904l.04-.043 1.466-1.465A6.969 6.969 0 0 0 6.99 8.224zm10.04 0a6.966 6.966 0 0 0-4.936 2.047l-1.59 1.574 1.488 1.489 1.58-1.584A4.88 4.88 0 0 1 21.9 15.2a4.881 4.881 0 0 1-4.877 4.882 4.858 4.858 0 0 1-2.83-.914l-.045.046s-1.078 1.096-1.437 1.467a6.95 6.95 0 0 0 4.312 1.504A6.983 6.983 0 0 0 24 15.205a6.950 6.95 0 0 0-2.04-4.933 6.962 6.962 0 0 0-4.93-2.047z".replace("a6.950 6.95", "a6.95 6.95")),
        Logo("digitalocean", colour = 0xFF0080FFL, path = "M12.04 0C5.408-.02.005 5.37.005 11.992h4.638c0-4.923 4.882-8.731 10.064-6.855a6.95 6.95 0 014.147 4.148c1.889 5.177-1.924 10.055-6.84 10.064v-4.61H7.391v4.623h4.61V24c7.86 0 13.967-7.588 11.397-15.83-1.115-3.59-3.985-6.446-7.575-7.575A12.8 12.8 0 0012.039 0zM7.39 19.362H3.828v3.564H7.39zm-3.563 0v-2.978H.85v2.978z"),
        Logo("hetzner", colour = 0xFFD50C2DL, path = "M0 0v24h24V0H0zm4.602 4.025h2.244c.509 0 .716.215.716.717v5.64h8.883v-5.64c0-.509.215-.717.717-.717h2.229c.5 0 .71.23.724.717v14.516c0 .509-.215.717-.717.717h-2.23c-.51 0-.717-.215-.717-.717v-5.735H7.562v5.735c0 .516-.215.717-.716.717H4.602c-.51 0-.717-.208-.717-.717V4.742c0-.509.207-.717.717-.717z"),
        Logo("mullvad", colour = 0xFF294D73L, path = "M12 0C5.371 0 0 5.362 0 12c0 6.629 5.381 12 12 12s12-5.371 12-12S18.629 0 12 0zm1.651 3.363c1.908-.02 4.059 1.28 4.701 2.951.381 1 .267 2.086-.057 3.086-.266.819-1.238 2-.876 2.886-.143-.038-3.124-1.048-3.980-1.505-1.344-.838-2.544-1.867-3.448-2.657l-.03-.029-3.047-1.447a1.037 1.037 0 0 1-.104-.058c.419.029 2.085.23 2.828.058-.143-.39-.105-.896.095-1.372.286-.657.83-1.095 1.343-1.095.105 0 .2.019.296.057A3.411 3.411 0 0 1 12.39 3.6a3.49 3.49 0 0 1 1.26-.237zm-2.499.97c-.457 0-.962.42-1.228 1.02-.2.447-.229.933-.086 1.304a.813.813 0 0 0 .41.457.696.696 0 0 0 .285.058c.457 0 .962-.42 1.22-1.02.161-.362.209-.742.152-1.076a.91.91 0 0 0-.467-.676.6.6 0 0 0-.286-.067zm0 .286c.057 0 .115.01.172.038.152.067.266.238.304.467.048.276.01.6-.133.905-.21.485-.619.838-.962.838a.444.444 0 0 1-.162-.029c-.142-.057-.219-.19-.257-.295-.114-.286-.085-.705.076-1.086.21-.495.62-.838.962-.838zM3.01 6.362 2.943 7.79l.133.037.943-1.123-.648 1.104c1.01-.2 2.658-.247 4.42-.114l1.837.895c.915.8 2.124 1.839 3.486 2.686l3.553 1.4.438.638h-.372l.781.943-.714-.114c.01.066.714.876.714.876l-.562.076c.02.067.572.753.572.753l-.42-.03c.03.106.677 1.153.677 1.163 0 .01-.229-.057-.381-.105.543 1.21 1.324 1.448 1.362 1.943-2.667 3.419-9.667 3.952-12.771.124-.067-.314.619-.838 1.057-1.429.21-.286.4-.59.533-.905.19-.58-.21-.533-.476-1.028-.047-.086-.086-.2-.047-.305.057-.19.38-.324.438-.286 1.314.877 3.762.59 5.266-1.142 0 0 .458.114.696.18l-.686-.457-.048-.028c-.028.019-.067.038-.095.057-3.124 2.38-5.152 1.352-5.152 1.352a3.243 3.243 0 0 0-.438-.39c-2.124-1.495-3.639-3.505-4.324-4.81l-.257 1.381.057-1.838-.914 1.276.676-1.371c-.505-.067-.79-.572-.676-.981.094-.426.63-.738 1.096-.527z".replace("-3.980-1.505", "-3.98-1.505")),
        Logo("namecheap", colour = 0xFFDE3723L, path = "M17.295 17.484c.227.403.57.728.985.931-.309.15-.647.229-.99.232h-3.068a2.26 2.26 0 0 1-1.957-1.143L6.705 6.511a2.27 2.27 0 0 0-.974-.922c.309-.153.652-.233.997-.232h3.05c.81.003 1.558.438 1.959 1.143l5.558 10.984zm-9.329-7.392L6.269 6.755c-.209-.392-.582-.657-.984-.829-.204.165-.391.35-.522.581-.184.349-4.391 8.648-4.569 8.987a2.245 2.245 0 0 0 4.016 1.999l3.756-7.401zm15.846-1.593a2.245 2.245 0 0 0-1.162-2.955v-.001a2.243 2.243 0 0 0-.892-.187l-.003-.011c-.816 0-1.569.443-1.965 1.157l-3.749 7.414 1.689 3.323c.213.399.59.664.998.839.252-.2.473-.444.605-.742l4.479-8.837z"),
        Logo("ovh", colour = 0xFF123F6DL, path = "M19.881 10.095l2.563-4.45C23.434 7.389 24 9.404 24 11.555c0 2.88-1.017 5.523-2.71 7.594h-6.62l2.04-3.541h-2.696l3.176-5.513h2.691zm-2.32-5.243L9.333 19.14l.003.009H2.709C1.014 17.077 0 14.435 0 11.555c0-2.152.57-4.17 1.561-5.918L5.855 13.1 10.6 4.852h6.961z"),
    ).associateBy { it.slug }

    /** provider id -> slug. */
    private val byId = mapOf(
        "ovh" to "ovh",
        "contabo" to "contabo",
        "hetzner-cloud" to "hetzner",
        "hetzner-storage" to "hetzner",
        "digitalocean" to "digitalocean",
        "namecheap" to "namecheap",
        "alphavps" to "alphavps",
        "backblaze-b2" to "backblaze",
        "mullvad" to "mullvad",
        "desec" to "desec",
    )

    /**
     * Keywords matched by [find] when the id match misses, including
     * names of a provider's operator company.
     */
    private val byWord = listOf(
        "ovh" to "ovh",
        "contabo" to "contabo",
        "hetzner" to "hetzner",
        "digitalocean" to "digitalocean",
        "namecheap" to "namecheap",
        "backblaze" to "backblaze",
        "mullvad" to "mullvad",
        "cloudflare" to "cloudflare",
        "alphavps" to "alphavps",
        // Other names that resolve to alphavps.
        "alpha vps" to "alphavps",
        "da international group" to "alphavps",
    )

    /** Lookup by provider id, else a contained keyword. */
    fun find(key: String?): Logo? {
        // Null, empty or whitespace-only keys match nothing, so the caller shows the initials
        // badge instead.
        if (key.isNullOrBlank()) return null
        // Normalises the key and drops everything from the first '#'. For example "Hetzner-Cloud#2
        // " becomes "hetzner-cloud". A key with no '#' is kept whole.
        val lookup = key.trim().lowercase().substringBefore('#')
        // An id hit returns right away with whatever all holds for that slug, so keyword matching
        // is never tried for a known id. Each slug in byId has an entry in all.
        byId[lookup]?.let { return all[it] }
        // Substring match in list order, so the first keyword found wins. For example "my ovh
        // account" misses byId and then matches "ovh".
        val word = byWord.firstOrNull { lookup.contains(it.first) }
        // Gives null when no keyword is contained in the key.
        return word?.let { all[it.second] }
    }

    /**
     * Fixed badge colours, checked by substring in insertion order before the palette is used. For
     * example "Amazon Web Services" lowercases to a string containing "amazon", which gives
     * 0xFFE8890C.
     */
    private val badge = mapOf(
        "desec" to 0xFF1F8A7AL,
        "alphavps" to 0xFFE2711DL,
        // Brand colours of known operators.
        "google" to 0xFF4285F4L,
        "godaddy" to 0xFF1BDBDBL,
        "gandi" to 0xFF6640FEL,
        "aws" to 0xFFE8890CL,
        "upcloud" to 0xFF7B00FFL,
        "njalla" to 0xFF2E7D32L,
        "scaleway" to 0xFF4F0599L,
        "vultr" to 0xFF007BFCL,
        "linode" to 0xFF02B159L,
        "amazon" to 0xFFE8890CL,
    )
    /**
     * Fallback badge colours. A name that matches nothing in badge picks one entry from here by
     * its hash.
     */
    private val palette = listOf(
        0xFF3E6FD9L, // blue
        0xFF8A56D6L, // purple
        0xFF1F8A7AL, // teal
        0xFFC25A8EL, // rose
        0xFFB5802AL, // ochre
        0xFF4F7F4AL, // green
    )

    /**
     * Initials + a colour for a provider with no logo.
     *
     * The colour resolves by a known name contained in [name]; any other
     * name falls back to the stable name-hash palette.
     */
    fun badge(name: String): Pair<String, Color> {
        // Only outer whitespace is trimmed. Case is kept for the initials and lowered later for
        // colour matching.
        val clean = name.trim()
        // Any run of characters outside ASCII letters and digits splits words, accented letters
        // included. So "Société" splits into "Soci" and "t". Empty pieces from leading or trailing
        // separators are removed.
        val words = clean.split(Regex("[^A-Za-z0-9]+")).filter { it.isNotEmpty() }
        // Two initials at most, whatever the word count. "Google Cloud Platform" gives "GC".
        val initials = when {
            // Nothing usable in the name, such as an empty or all-symbol name, shows "?".
            words.isEmpty() -> "?"
            // A single word gives one letter. "Scaleway" gives "S", with the colour then taken
            // from the badge table.
            words.size == 1 -> words[0].take(1).uppercase()
            else -> (words[0].take(1) + words[1].take(1)).uppercase()
        }
        // Lowercase text used both for keyword matching and for the hash, so the colour doesn't
        // depend on letter case.
        val haystack = clean.lowercase()
        // The first badge key contained anywhere in the name sets the colour, so "Google Domains"
        // is painted Google blue.
        val c = badge.entries.firstOrNull { haystack.contains(it.key) }?.value
            ?: palette[(haystack.hashCode() and 0x7FFFFFFF) % palette.size]
        // The palette index uses the masked hash, which is never negative, modulo 6, so it is
        // always in 0..5. String.hashCode is fixed by the JVM, so the same name always gets the
        // same colour.
        return initials to Color(c)
    }

    /**
     * Parsed vectors keyed by slug. Each path string is turned into nodes once, then reused on
     * every later draw.
     */
    private val vectors = HashMap<String, ImageVector>()

    /** Decoded still-image marks, keyed by file name. */
    private val bitmaps = HashMap<String, ImageBitmap?>()

    /**
     * Returns the decoded image for a logo that names a bundled file, or null, in which case
     * LogoMark draws the vector path.
     */
    fun bitmap(l: Logo): ImageBitmap? {
        // Logos without a bitmap file name never touch the cache or the classpath.
        val name = l.bitmap ?: return null
        // getOrPut treats a stored null as absent. So an image that is missing or fails to decode
        // is not remembered and is looked up again on the next call.
        return bitmaps.getOrPut(name) {
            // runCatching turns any exception thrown while reading or decoding into null, which
            // sends LogoMark to the vector path.
            runCatching {
                // Classpath resource lookup: a missing file yields a null stream, so the result is
                // null. use closes the stream once its bytes have been read.
                ProviderLogos::class.java
                    .getResourceAsStream("/provider-logos/$name")
                    ?.use { decodeStill(it.readBytes()) }
            }.getOrNull()
        }
    }

    /** Memoised so each path is parsed once. */
    fun vector(l: Logo): ImageVector = vectors.getOrPut(l.slug) {
        // Declares a 24dp intrinsic size and a 24x24 viewport matching the path coordinates. The
        // black fill is replaced by the Icon tint in LogoMark.
        ImageVector.Builder(l.slug, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = addPathNodes(l.path),
                fill = SolidColor(Color.Black),
            )
            .build()
    }
}

/**
 * A server company's logo in a rounded tile. A mark is looked up by the company's `slug`; when none exists the tile
 * falls back to a letter [ProviderLogos.badge], so a company never shows a blank space.
 */
@Composable
fun ProviderLogo(slug: String?, size: Dp = 40.dp, description: String? = null, modifier: Modifier = Modifier) {
    // The lookup is cached per slug, so it reruns only when the slug changes, not on every
    // recomposition.
    val logo = remember(slug) { ProviderLogos.find(slug) }
    // The corner radius scales with the tile. At the 40dp default it is 11.2dp.
    val shape = RoundedCornerShape(size * 0.28f)
    // Accessibility label. It prefers the caller's description and falls back to the key, or to an
    // empty string when the key is null.
    val name = description ?: slug.orEmpty()
    // Logo tiles and badge tiles share the same size, clip and semantics chain. They differ only
    // in the fill and in what sits inside.
    if (logo != null) {
        // The description is set on the tile. The image or icon inside passes a null description
        // so the label is read once.
        Box(
            modifier
                .size(size)
                .clip(shape)
                .background(logo.tile)
                .semantics { contentDescription = name },
            contentAlignment = Alignment.Center,
        ) {
            // Drawn inside the clipped tile, so a cropped image keeps the rounded corners.
            LogoMark(logo, size)
        }
    } else {
        // Initials and colour come from the description when given, which is the same text used
        // for the label. The result is cached on both inputs because either one changes it.
        val (text, tile) = remember(slug, description) { ProviderLogos.badge(description ?: slug.orEmpty()) }
        // Badge tile, filled with the colour chosen by badge.
        Box(
            modifier
                .size(size)
                .clip(shape)
                .background(tile)
                .semantics { contentDescription = name },
            contentAlignment = Alignment.Center,
        ) {
            // The font size is 40% of the tile's dp value, read as sp, so a 40dp tile gets 16sp
            // initials. maxLines keeps the two letters on one line.
            Text(
                text = text,
                color = Color.White,
                fontSize = (size.value * 0.4f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/** Draws one company's mark: its brand picture, or a vector mark when it has no picture. */
@Composable
fun LogoMark(logo: ProviderLogos.Logo, size: Dp) {
    // Keyed by the logo's slug, since a picture is looked up by slug.
    val bitmap = remember(logo.slug) { ProviderLogos.bitmap(logo) }
    // A decoded image takes precedence even when the logo also has path data.
    if (bitmap != null) {
        // Fills the whole tile. Crop scales the image to cover the square and trims the overflow,
        // and the parent's clip rounds the corners.
        Image(bitmap, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Crop)
    } else {
        // Served from the slug-keyed cache after the first draw of this logo.
        val mark = ProviderLogos.vector(logo)
        // The mark sits at 62% of the tile, which is 24.8dp on a 40dp tile, leaving a margin of
        // tile colour. The tint recolours the black fill with the brand ink.
        Icon(mark, contentDescription = null, modifier = Modifier.size(size * 0.62f), tint = logo.color)
    }
}
