package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.VaultItem

// The "Details" card: the id the apps use, the fingerprint and the former name,
// shown while the entry is open. Empty values are skipped.
@Composable
internal fun ColumnScope.DetailsSection(item: VaultItem) {
    CardHead(LpIcons.infoCircle, "Details") {}
    // The toggle starts from Preview.detailsOpen and survives recomposition, but it resets once
    // the card leaves the composition.
    val detailsOpen = remember { mutableStateOf(Preview.detailsOpen) }
    EntryBox(
        true,
        Modifier.clickable { detailsOpen.value = !detailsOpen.value }
    ) {}
    // While closed, none of the fields are composed, so empty checks only run once opened.
    if (detailsOpen.value) {
        if (item.ref.isNotEmpty()) FieldBox("Id the apps use", item.ref)
        if (item.d("keyFingerprint").isNotEmpty()) {
            FieldBox("Fingerprint", item.d("keyFingerprint"))
        }
        if (item.was.isNotEmpty()) FieldBox("Was named", item.was)
    }
}
