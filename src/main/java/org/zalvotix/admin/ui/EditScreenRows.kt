/*
 * Builds the settings list of an edit screen from state holders the caller supplies. Invoking the
 * object composes five rows in order: sign in, disk unlock, hosting company, Wake-on-LAN and
 * address. Each row's summary is recomputed from the current state values. Tapping a row writes a
 * fixed key into the shared sheet state, the only state this code changes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.model.ProviderType

/**
 * The states are held by reference, so reads see the caller's latest values and the caller sees
 * the sheet key written here.
 */
internal class EditScreenRows(
    private val useAliasState: MutableState<Boolean>,
    private val aliasState: MutableState<String>,
    private val userState: MutableState<String>,
    private val hostState: MutableState<String>,
    private val portState: MutableState<String>,
    private val sheetState: MutableState<String>,
    private val unlockModeState: MutableIntState,
    private val uAliasState: MutableState<String>,
    private val uHostState: MutableState<String>,
    private val uPortState: MutableState<String>,
    private val pTypeState: MutableState<ProviderType>,
    private val wakeMacState: MutableState<String>,
    private val webUrlState: MutableState<String>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
            // One row per part; the summary text shows where that part stands.
            val signInSummary =
                if (useAliasState.value) {
                    aliasState.value.ifBlank { "SSH alias" }
                } else {
                    "${userState.value.ifBlank { "root" }}@${hostState.value.ifBlank { "no address yet" }} · ${portState.value}"
                }
            AutoRow(
                LpIcons.Terminal,
                "Sign in",
                signInSummary,
                true,
            ) { sheetState.value = "signin" }

            val unlockTitle = "Disk unlock"
            val unlockSummary =
                when (unlockModeState.intValue) {
                    1 ->
                        uAliasState.value.ifBlank { "SSH alias" }
                    2 ->
                        "${uHostState.value.ifBlank { "no address yet" }} · " +
                            uPortState.value
                    else -> "Not set"
                }
            AutoRow(
                LpIcons.Lock,
                unlockTitle,
                unlockSummary,
                unlockModeState.intValue != 0,
            ) { sheetState.value = "unlock" }

            val hosterSummary =
                when (pTypeState.value) {
                    ProviderType.OVH -> "OVH"
                    ProviderType.ALPHAVPS -> "AlphaVPS"
                    ProviderType.NONE -> "Not set"
                    else -> "Other"
                }
            AutoRow(
                LpIcons.Cloud,
                "Hosting company",
                hosterSummary,
                pTypeState.value != ProviderType.NONE,
            ) { sheetState.value = "hosting" }

            // This row passes false as its flag whatever the MAC value is.
            AutoRow(
                LpIcons.Power,
                "Wake-on-LAN",
                wakeMacState.value.ifBlank { "Off · only for servers at home" },
                false,
            ) { sheetState.value = "wake" }

            val addressTitle = "ZalvoTix address"
            // Unlike the rows above, the flag here is true only while the address is blank.
            AutoRow(
                LpIcons.Link,
                addressTitle,
                webUrlState.value.ifBlank { "Learned automatically" },
                webUrlState.value.isBlank(),
            ) { sheetState.value = "address" }
    }
}
