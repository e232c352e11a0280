package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.vpn.WhereWay
import org.zalvotix.vault.core.MachinePublic

/**
 * State of the form that adds a machine to a server.
 */
class MachineAdd(val serverId: String) {

    var name by mutableStateOf("")
    var folderId by mutableStateOf("")
    var mode by mutableStateOf("ask")
    var step by mutableStateOf(AddStep.FORM)
    var way by mutableStateOf(0)
    var ways by mutableStateOf<List<WhereWay>>(emptyList())
    var command by mutableStateOf("")
    var message by mutableStateOf<String?>(null)

    /** The machine that was found, if any. */
    var found by mutableStateOf<MachineRow?>(null)
    /**
     * These are plain fields, not Compose state, so writing them does not redraw the form.
     */
    internal var foundPublic: MachinePublic? = null

    internal var known = emptySet<String>()

    internal var code = ""

    /**
     * A name of only spaces is not ready. folderId only has to be non-empty.
     */
    val ready: Boolean get() = name.trim().isNotEmpty() && folderId.isNotEmpty()
}
