package org.zalvotix.admin.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.platform.TerminalSession
import org.zalvotix.admin.web.WebFiller

/**
 * One tab: a terminal session, plus a web page when `url` is set. With no `url` it stays a plain
 * terminal tab. The observable fields are backed by Compose [MutableState] so the UI updates when
 * they change.
 */
class TermTab(
    val id: String,
    val serverId: String,
    title: String,
    /** True for a task tab; its status starts as RUNNING. */
    val task: Boolean = false,
    /** Terminal or Browser; fixed at creation. */
    val kind: TabKind = TabKind.TERMINAL,
) {
    // Creation order.
    val seq: Long = nextSeq++

    private val titleState = mutableStateOf(title)
    /**
     * Reads and writes go through titleState, so Compose redraws whatever reads title when it
     * changes.
     */
    var title: String by titleState

    /** `null` means this is a plain terminal tab. */
    private val urlState = mutableStateOf<String?>(null)
    var url: String? by urlState

    /** True once the terminal process has exited. */
    private val endedState = mutableStateOf(false)
    var ended: Boolean by endedState

    /** What the dot shows; see [TabStatus]. */
    private val statusState = mutableStateOf(if (task) TabStatus.RUNNING else TabStatus.IDLE)
    /**
     * Set once from task at construction; after that only assignments change it.
     */
    var status: TabStatus by statusState

    /** True when something in this tab has happened since the user last looked at it. */
    private val unseenState = mutableStateOf(false)
    var unseen: Boolean by unseenState

    /**
     * Backed by Compose state like the fields above, so a change redraws its readers.
     */
    private val placeState = mutableStateOf<String?>(null)
    var place: String? by placeState

    /** Sign-in prefills waiting on this specific tab. */
    var gate: GateSignIn? = null

    /**
     * Plain fields from here down are not Compose state, so changing them does not by itself
     * redraw anything.
     */
    var dashboard: String? = null

    var site: String? = null

    var resigning: Boolean = false

    /** Whether the resign warning has already been shown for this tab. */
    var resignToasted: Boolean = false

    var backup: Boolean = false

    var lastPath: String? = null

    /** The tab that opened this one. */
    var opener: TermTab? = null

    /** A Panel tab. */
    var panel: Boolean = false

    var start: Boolean = false

    /** The walkthrough this tab is running. */
    var guide: List<String>? = null

    /** The Guide's browser session. */
    internal var filler: WebFiller? = null

    /** The live terminal backing this tab, once started. */
    var session: TerminalSession? = null

    /**
     * Shared by every tab. Each new TermTab takes the current value and then increments it, so the
     * first tab gets 0 and seq rises in creation order.
     */
    companion object { private var nextSeq = 0L }
}
