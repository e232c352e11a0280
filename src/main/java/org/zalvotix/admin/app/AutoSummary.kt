package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The outcome of one "set it up" run on a server: the steps [done], the ones that [failed] with
 * why, and the ones that still need the user. [phase] is observable while the run goes on.
 */
class AutoSummary(
    val serverId: String,
    val done: List<String>,
    val failed: List<Pair<String, String>>,
    val needsYou: List<String>,
) {
    var phase by mutableStateOf(AutoPhase.RUNNING)
}
