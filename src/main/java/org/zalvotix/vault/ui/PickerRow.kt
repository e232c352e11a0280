package org.zalvotix.vault.ui

/** One row of the picker: which login, and whether it fits the window's title. */
class PickerRow(
    val login: FillCandidate,
    val fits: Boolean,
)
