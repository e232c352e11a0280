/*
 * Holds a brand skin's look as one immutable value: art for the container, rows, chips, buttons,
 * tabs and header, plus fonts, title accent colors, backdrop and layout. Its derived properties
 * flatten the nullable fields into lists of image asset names (each art's image, then the backdrop
 * path) and font file names, skipping absent entries.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** Оформление бренд-скина. [isEmpty] — все поля на значениях по умолчанию. */
data class SkinData(
    val container: SkinArt? = null,
    val containerBody: Color? = null,
    val containerBlur: Float = 0f,
    val row: SkinArt? = null,
    val rowHover: SkinArt? = null,
    val rowWarn: SkinArt? = null,
    val rowError: SkinArt? = null,
    val chip: SkinArt? = null,
    val chipHover: SkinArt? = null,
    val backdrop: String? = null,
    val backdropDim: Float = 0f,
    val buttonPrimary: SkinArt? = null,
    val buttonSecondary: SkinArt? = null,
    val tab: SkinArt? = null,
    val tabSelected: SkinArt? = null,
    val header: SkinArt? = null,
    val fontBody: SkinFont? = null,
    val fontTitle: SkinFont? = null,
    val titleAccent: List<Color> = emptyList(),
    val rowSelected: SkinArt? = null,
    /** Анимация фона; по умолчанию включена. */
    val backdropMotion: Boolean = true,
    val layout: SkinLayout = SkinLayout(),
) {
    /**
     * Relies on the data class's generated equals over every constructor field, so one non-default
     * value makes it false; for example, backdropMotion = false with nothing else set is not
     * empty.
     */
    val isEmpty get() = this == SkinData()

    /** Имена всех ассетов-картинок скина, включая фон. */
    val images: List<String>
        get() = listOfNotNull(container, row, rowHover, rowWarn, rowError, chip, chipHover,
            buttonPrimary, buttonSecondary, tab, tabSelected, header, rowSelected)
            .map { it.image } + listOfNotNull(backdrop)

    /** Имена файлов шрифтов скина. */
    val fonts: List<String> get() = listOfNotNull(fontBody, fontTitle).flatMap { listOfNotNull(it.regular, it.semibold, it.bold) }
}
