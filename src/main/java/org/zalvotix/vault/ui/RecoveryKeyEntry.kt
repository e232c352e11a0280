/*
 * Displays a recovery key centred in large monospace text, split over two lines.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp

/**
 * Shows the recovery key in two lines: the first four dash-separated groups,
 * then the rest.
 */
@Composable
fun ColumnScope.RecoveryKeyEntry(key: String) {
    val groups = key.split('-')
    // The dashes stay inside each line, and the dash between the fourth and fifth groups becomes
    // the line break. For example, "aa-bb-cc-dd-ee-ff" gives "aa-bb-cc-dd" on one line and "ee-ff"
    // on the next. With four or fewer groups the second line is empty.
    val spaced = groups.take(4).joinToString("-") + "\n" + groups.drop(4).joinToString("-")

    Text(
        text = spaced,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        color = Lp.strong,
        fontSize = 18.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        textAlign = TextAlign.Center,
        lineHeight = 34.sp,
    )
}
