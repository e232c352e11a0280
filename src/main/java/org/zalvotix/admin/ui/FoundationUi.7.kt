package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.model.Server

private fun readBankFlag(state: MutableState<Boolean>) = state.value
private fun setBankFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readBankText(state: MutableState<String>) = state.value
private fun setBankText(state: MutableState<String>, v: String) { state.value = v }

/**
 * Navigation card to the server's keys section. Its summary depends on [what]:
 * "keys" reports whether a server key is kept and whether this device is
 * enrolled; anything else counts the VPN configs made here and kept on this device.
 */
@Composable
fun KeptKeysCard(c: Controller, s: Server, what: String) {
    // Read so the card recomposes when the stored secrets change.
    c.secretsRev
    // Checked first, so the key and device lookups below run only when secrets are available;
    // otherwise the card shows the vault status line.
    val summary = when {
        !c.secretsAvailable -> LibreVaultNeeded.line(c.secrets.status)
        // When not enrolled, null is dropped, leaving only the server key phrase and no separator.
        what == "keys" -> listOfNotNull(
            if (c.enroll.serverKey(s) != null) "Server key kept" else "No server key kept",
            if (c.enroll.enrolledOn(s)) "this device enrolled" else null
        ).joinToString(" · ")
        else -> {
            val mine = c.devices.devicesOf(s)
            // Handled separately because with no configs here equals size at zero, which would
            // read "0 made here · kept on this device".
            if (mine.isEmpty()) "No VPN configs of yours" else {
                // Counts configs whose private key is on this device, e.g. 2 of 3 reads "2 of 3
                // made here".
                val here = mine.count { c.devices.privateKey(it) != null }
                "${ if (here == mine.size) "${mine.size} made here · kept on this device"
                else "$here of ${mine.size} made here" }"
            }
        }
    }
    NavCard(LpIcons.lock, "Keys and configs", summary,
        { c.openSection(s, ServerSection.KEYS) })
}

private fun setPageText(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText1(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText2(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterText3(state: MutableState<String>, v: String) { state.value = v }
private fun setKeyRegisterClass(state: MutableState<KeyClass>, v: KeyClass) { state.value = v }
private fun setKeyRegisterText4(state: MutableState<String>, v: String) { state.value = v }
