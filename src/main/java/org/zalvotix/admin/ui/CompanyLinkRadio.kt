package org.zalvotix.admin.ui

import androidx.compose.material3.RadioButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Shows whether [k] is picked; the radio has no click handler of its own. */
@Composable
internal fun CompanyLinkRadio(
    k: String,
    pick: MutableState<String?>,
) {
    // Selected only when the picked key equals k; a null pick selects nothing.
    RadioButton(
        selected = pick.value == k,
        onClick = null,
    )
}
