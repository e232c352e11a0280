package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/** Декод ассетов скина с ленивым кэшем по пути: картинка декодируется один раз, шрифт собирается в
 *  [FontFamily] из файлов regular/semibold/bold. */
object SkinAssets {
    /** Откуда берутся байты бренд-файла. По умолчанию — classpath-ресурс `/brand-skin/<path>`;
     *  null, если файла нет или чтение не удалось. */
    var source: (String) -> ByteArray? = { p ->
        runCatching { SkinAssets::class.java.getResourceAsStream("/brand-skin/$p")?.use { it.readBytes() } }.getOrNull()
    }

    private val images = HashMap<String, ImageBitmap?>()
    /**
     * Keyed by path and radius, e.g. "bg.png|12.0", so each radius is blurred from the shared
     * cached still once.
     */
    private val blurred = HashMap<String, ImageBitmap?>()
    private val families = HashMap<String, FontFamily?>()

    /** Статичная версия ассета; отсутствующий файл тоже кэшируется как null. */
    @Synchronized
    fun image(path: String): ImageBitmap? =
        images.getOrPut(path) { source(path)?.let { decodeStill(it) } }

    /** То же изображение, размытое с радиусом [radiusPx]; кэш по паре путь + радиус. */
    @Synchronized
    fun blurredImage(path: String, radiusPx: Float): ImageBitmap? =
        blurred.getOrPut("$path|$radiusPx") { image(path)?.let { skinBlur(it, radiusPx) } }

    /** [FontFamily] из бренд-скина: regular, semibold и bold — каждый необязателен. Если ни один файл
     *  не загрузился, возвращается null. */
    @Synchronized
    fun family(f: SkinFont): FontFamily? = families.getOrPut(f.toString()) {
        // Yields null when the asset name is null or its bytes cannot be read, so that weight is
        // just skipped.
        fun variant(asset: String?, weight: FontWeight) =
            asset?.let { source(it)?.let { b -> skinFont(b, "brand-skin/$it", weight) } }
        // Weights go in the order Normal, SemiBold, Bold; an empty list gives null instead of a
        // FontFamily with no fonts.
        listOfNotNull(variant(f.regular, FontWeight.Normal), variant(f.semibold, FontWeight.SemiBold), variant(f.bold, FontWeight.Bold))
            .takeIf { it.isNotEmpty() }?.let { FontFamily(it) }
    }

    /** Сброс всех кэшей. */
    @Synchronized
    fun clear() { images.clear(); blurred.clear(); families.clear() }
}
