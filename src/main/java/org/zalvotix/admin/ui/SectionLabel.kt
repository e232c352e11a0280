package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A small faint label over the group that follows; with no [text], only the gap before it. */
@Composable
fun SectionLabel(text: String?) {
    if (text == null) { VSpace(8); return }
    Text(text, Modifier.padding(start = 4.dp, top = 12.dp, bottom = 4.dp), color = Lp.faint, style = MaterialTheme.typography.labelSmall)
}
