package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A change the manager has been shown and is waiting for an explicit confirm. */
class PendingChange(
    val serverId: String,
    val stepId: String,
    val title: String,
    val lines: List<String>,
    val keeps: String,
    val confirm: String,
    val choices: List<Choice> = emptyList(),
    val typeToConfirm: String? = null,
    /** A name to keep in mind once the change is done (a mail server's new name, for its reverse DNS). */
    val reminder: String? = null,
    /** The server's name as shown when the change was proposed. */
    val serverName: String = "",
    val run: suspend (List<String>) -> String?,
) {
    /**
     * A new change starts in PREVIEW, the only phase in which canConfirm can be true.
     */
    var phase by mutableStateOf(ChangePhase.PREVIEW)
    var message by mutableStateOf("")
    /** What the manager typed when a name is required. */
    var typed by mutableStateOf("")

    /**
     * Needs PREVIEW, the trimmed typed text matching typeToConfirm exactly, including case, and at
     * least one choice switched on when choices are offered.
     */
    val canConfirm: Boolean
        get() = phase == ChangePhase.PREVIEW &&
            (typeToConfirm == null || typed.trim() == typeToConfirm) &&
            (choices.isEmpty() || choices.any { it.on })
}
