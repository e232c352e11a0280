/*
 * Splits the key on dashes and lays it out as centered, semibold monospace text over two lines, so
 * a long key fits the card width.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.ui.Lp

/**
 * Shows the recovery key in monospace on two lines: the first four
 * dash-separated groups, then the rest.
 */
@Composable
internal inline fun ColumnScope.AutoRecoveryKeyEntry(key: String) {
    val groups = key.split('-')
    // For "AB-CD-EF-GH-IJ-KL" this gives "AB-CD-EF-GH\nIJ-KL"; with four or fewer groups the
    // second line is empty but the newline stays.
    val lines = groups.take(4).joinToString("-") + "\n" + groups.drop(4).joinToString("-")
    Text(lines,
        Modifier.fillMaxWidth(),
        Lp.strong,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.Center,
    )
}
