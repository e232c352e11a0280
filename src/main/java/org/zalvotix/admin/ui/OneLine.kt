package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

/** One line of [text] in [color], its middle cut out when it is too wide (the vault's [org.zalvotix.vault.ui.OneLine]); [tint] is another name for the colour. */
@Composable
fun OneLine(text: String, style: TextStyle, color: Color = Lp.ink, modifier: Modifier = Modifier, tint: Color = color) {
    org.zalvotix.vault.ui.OneLine(text, style, tint, modifier)
}
