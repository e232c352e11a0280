package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip

/** Read-only row showing a label with a Yes/No chip. */
@Composable
private fun YesNoBox(label: String, on: Boolean, enabled: Boolean) = EntryBox(enabled) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Weight 1 gives the label all spare width, pushing the chip to the row's end.
        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f))
        MetaChip(if (on) "Yes" else "No", if (on) LpIcons.check else LpIcons.x,
            if (on) Lp.green else Lp.muted)
    }
}

@Composable
private fun PasswordField(value: String, label: String, onChange: (String) -> Unit, model: VaultModel) {
    // The starting value is read from Preview.makerOpen only on first composition, so later
    // changes to it don't open or close a maker already shown.
    var making by remember { mutableStateOf(Preview.makerOpen) }
    LpField(value, label, onChange, secret = true)
    // The field stays visible above the maker, and dismissing the maker without picking a password
    // leaves the value unchanged.
    if (!making) {
        ButtonRow(listOf(Btn("Make a password", LpIcons.dice) { making = true }))
    } else {
        // Picking a generated password applies it and closes the maker.
        PasswordMaker(
            { onChange(it); making = false },
            { making = false },
            model.platform::copy
        )
    }
}
