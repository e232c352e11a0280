package org.zalvotix.vault.ui

import androidx.compose.runtime.MutableState

// Small helpers that write a value into a Compose state holder, used as event callbacks on the screens.

private fun setAutofillInstalled(state: MutableState<List<AutofillPrompt.Installed>>, list: List<AutofillPrompt.Installed>) {
    // Assigning value is what makes readers recompose; changing the contents of the old list in
    // place would not notify them.
    state.value = list
}

private fun setServerStatusText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setServerStatusNote(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNoPlaceText(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setJoinAccountId(state: MutableState<String>, s: String) {
    state.value = s
}

internal fun setJoinAccountName(state: MutableState<String>, s: String) {
    state.value = s
}
