/*
 * Shows one unwrapped line of text in a given color and style as a parameterless composable.
 */
package org.zalvotix.vault.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle

internal class AddressLineContent(
    private val text: String, private val color: Color, private val whole: TextStyle
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // With wrapping off and one line allowed, text wider than the space is cut off instead of
        // moving down.
        Text(
            text,
            color = color,
            softWrap = false,
            maxLines = 1,
            style = whole
        )
    }
}
