/*
 * Draws one clickable row for a provider account: a key icon, the account's saved label, and a tag
 * whose text and tint come from passing the provider's current state through stateLook. Clicking
 * anywhere on the row hands the same providerKey to the provider list's open call.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller

/**
 * One provider card entry: the account label and its state tag.
 * Clicking the row opens the provider.
 */
@Composable
internal fun ColumnScope.ProviderCardEntry(controller: Controller, providerKey: String) {
    // The pair is destructured in order: the first part becomes the tag text, the second its
    // colour.
    val (label, tint) = stateLook(controller.providers.state(providerKey))
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable(onClick = { controller.providers.open(providerKey) })
            .padding(horizontal = 4.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.key, null, Modifier.size(16.dp), tint = Lp.cyan)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the label all width left after the icon and spacer, so the tag stays at
        // the row's end; the lookup uses the exact providerKey, and a key with no stored label
        // shows "Account".
        OneLine(
            controller.settings.providerLabels[providerKey] ?: "Account",
            MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp), modifier = Modifier.weight(1f),
        )
        Tag(label, tint)
    }
}
