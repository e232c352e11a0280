package org.zalvotix.admin.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyRecord

/** Reports the size of the [name]d control to [TileProbe] whenever it changes. */
private fun Modifier.accessProbe(name: String): Modifier =
  onSizeChanged { s -> TileProbe.seen("access:$name", s.width, s.height) }

/** True when one of [r]'s places belongs to this device ("pc:<this-device>:..."). */
fun onThisPc(c: Controller, r: KeyRecord?): Boolean {
  // The trailing colon keeps one device id from matching a longer id it prefixes; a null record or
  // empty places yields false.
  return r != null && r.places.any { it.startsWith("pc:${c.enroll.deviceId()}:") }
}
