package org.zalvotix.admin.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws the edit-note banner: a bordered row with an edit icon and a hint line.
@Composable
private fun EditNote() {
    // Clip and border share the same 16.dp rounded shape so the outline follows the corners;
    // padding comes after the border, so the 12/10 dp inset sits inside the outline.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Lp.cyan, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative; the hint text beside it carries
        // the meaning for screen readers.
        Icon(LpIcons.edit, null, Modifier.size(18.dp), tint = Lp.cyan)
        Spacer(Modifier.width(8.dp))
        Text(
            "Editing layout · drag the handle (or use the arrows) to move a block",
            color = Lp.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
