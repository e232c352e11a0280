package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.zalvotix.admin.vpn.VpnDevice

/** One server join: its progress rows, whatever it produced, and the warnings. */
class AddFlow(val name: String, val platform: String) {
  /**
   * These are Compose state, so writes redraw whatever reads them.
   */
  val rows = mutableStateListOf<FlowRow>()
  var mullvad by mutableStateOf("")
  var done by mutableStateOf(false)
  /**
   * Empty until a failure is recorded.
   */
  var failed by mutableStateOf("")
  var device by mutableStateOf<VpnDevice?>(null)
  var warnings by mutableStateOf<List<String>>(emptyList())
}
