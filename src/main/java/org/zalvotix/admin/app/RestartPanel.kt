package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** The restart screen made observable, with its steps. */
class RestartPanel(
    /** The server this screen is about. */
    val serverId: String,
    /** Whether the server has an unlock step after it comes back. */
    val hasUnlock: Boolean,
    /** Gives the time now. */
    private val clock: () -> Long = { 0L },
    /** Whether a saved disk password opens the server, which changes how the unlock step reads. */
    savedPassword: Boolean = false,
) {
    /** Set once the flow has stopped. */
    @Volatile var closed = false

    /** Set to go on without waiting for the vault. */
    @Volatile var skipVault = false

    // A new panel starts in CHECKING, so it counts as working straight away.
    var phase by mutableStateOf(RestartPhase.CHECKING)

    var message by mutableStateOf("")

    /** What is running for this server right now. */
    var busy by mutableStateOf<List<String>>(emptyList())

    var vaultLocked by mutableStateOf(false)

    var waitingKey by mutableStateOf(false)

    var needsDiskPassword by mutableStateOf(false)

    val steps: SnapshotStateList<TaskStep> = mutableStateListOf()

    init {
        steps.add(TaskStep("Checking it is safe"))
        steps.add(TaskStep("Restarting"))
        steps.add(TaskStep("Going down"))
        steps.add(TaskStep("Coming back"))
        // With an unlock step, that step is index 4, which unlockStep relies on. Adding a step
        // before it means moving that number too.
        if (hasUnlock) {
            // With a saved disk password the unlock happens on its own, so it is not worded as a wait.
            steps.add(TaskStep(
                if (savedPassword) "Unlocking with your saved disk password"
                else "Waiting for its disk password"
            ))
        }
        // Always added last, so lastStep points here: index 5 with an unlock step, 4 without.
        steps.add(TaskStep("Back online"))
    }

    // BUSY, ONLINE and FAILED are the phases that do not count as working.
    val working: Boolean
        get() = phase == RestartPhase.CHECKING || phase == RestartPhase.WAITING_VAULT
            || phase == RestartPhase.SENDING || phase == RestartPhase.GOING_DOWN
            || phase == RestartPhase.WAITING_UNLOCK || phase == RestartPhase.STARTING

    /** Index of the unlock step, or -1 when there is none. */
    val unlockStep: Int get() = if (hasUnlock) 4 else -1

    /** The step that means the server is back. */
    val lastStep: Int get() = steps.lastIndex

    /** Finish every step before `index` and start that one. */
    fun go(index: Int) {
        // One clock reading for the whole pass, so every step closed here gets the same end time.
        val now = clock()
        steps.forEachIndexed { i, s ->
            if (i < index && s.state != JobStep.DONE) {
                // A step that never started gets its start equal to its end, so it reads as taking
                // no time.
                if (s.startedAt == 0L) s.startedAt = now
                s.endedAt = now
                s.state = JobStep.DONE
            } else if (i == index && s.state == JobStep.PENDING) {
                s.state = JobStep.ACTIVE
                s.startedAt = now
            }
        }
    }

    /** Mark every step not yet done as done. */
    fun finish() {
        val now = clock()
        for (s in steps) {
            if (s.state != JobStep.DONE) {
                if (s.startedAt == 0L) s.startedAt = now
                s.endedAt = now
                s.state = JobStep.DONE
            }
        }
    }

    /** Mark the active step as failed, so a failure shows as far as it got. */
    fun failCurrent() {
        // When no step is active, nothing changes.
        val active = steps.firstOrNull { it.state == JobStep.ACTIVE } ?: return
        active.state = JobStep.FAILED
        active.endedAt = clock()
    }

    fun relabelUnlock(text: String) {
        // Does nothing when there is no unlock step, since getOrNull(-1) is null.
        steps.getOrNull(unlockStep)?.label = text
    }
}
