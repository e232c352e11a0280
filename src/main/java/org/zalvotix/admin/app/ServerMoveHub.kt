package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural

// Holds the server moves and the state of the move wizard.
class ServerMoveHub(internal val c: Controller) {

    var dns: MoveDns = AppMoveDns(c)
    var provisioner: MoveProvisioner = WizardMoveProvisioner(c)
    private var doneApps = 0
    private var okFor: String? = null
    private var pwMem: String? = null
    private var restoring = false
    private var shownStep: String? = null
    private var job: Job? = null
    // the step the current trail belongs to.
    private var trailFor: String? = null
    // whether a move resumes on its own.
    var autoResume = true
    // null until it is known.
    var mirrorCapable: Boolean? by mutableStateOf<Boolean?>(null)
    internal val eraseOk = HashSet<String>()
    internal val okSteps = HashSet<String>()
    internal val eraseAgainOk = HashSet<String>()
    val rescuePwError = mutableStateMapOf<String, String>()
    private val typedWatch = HashSet<String>()
    // poll interval and how long to wait, in milliseconds.
    var pollMs = 5000L
    /**
     * 30 × 60,000 ms is 1,800,000 ms, or thirty minutes.
     */
    var waitMs = 30 * 60_000L
    // days the old server is kept after a move.
    var keepDays = 7

    // ---- the wizard's working data ----

    internal val prep by lazy { RentedPrep(this) }
    // which server is being moved, and where to.
    var source by mutableStateOf<Server?>(null)
        private set
    var target by mutableStateOf<MoveTarget?>(null)
    var companies by mutableStateOf<List<MoveCompany>>(emptyList())
        private set
    var choicesBusy by mutableStateOf(false)
        private set
    var needBytes by mutableStateOf<Long?>(null)
        private set
    var check by mutableStateOf<MoveCheck?>(null)
        private set
    var checkFailed by mutableStateOf(false)
        private set
    var checkBusy by mutableStateOf(false)
        private set
    var targetCheck by mutableStateOf<MoveHostCheck?>(null)
        private set
    // the room each host has left and the containers it runs, by its ID.
    val free = mutableStateMapOf<String, Long>()
    val occupied = mutableStateMapOf<String, Int>()
    // the wizard's own words, and whether it is running.
    var message by mutableStateOf("")
    var running by mutableStateOf(false)
        internal set
    // the wizard's trail of steps, and its newest line.
    private var stepNoteState by mutableStateOf("")
    var stepNote: String
        get() = stepNoteState
        /**
         * Every write also goes into the trail, and a blank note clears it.
         */
        private set(v) {
            stepNoteState = v
            trail(v)
        }
    val stepTrail = mutableStateListOf<String>()

    // Keeps the last 40 distinct notes of the current step; a blank note or a new step starts over.
    private fun trail(line: String) {
        if (line.isBlank()) {
            stepTrail.clear()
            trailFor = null
            return
        }
        // Any failure while finding the active step counts as no step, so the note still lands in
        // the trail rather than the error reaching the setter.
        val id = runCatching { active()?.let { view(it).current?.step?.id } }.getOrNull()
        if (id != trailFor) {
            stepTrail.clear()
            trailFor = id
        }
        // A note equal to the newest line is not added twice in a row.
        if (stepTrail.lastOrNull() == line) return
        stepTrail.add(line)
        while (stepTrail.size > 40) {
            stepTrail.removeAt(0)
        }
    }

    var progress by mutableStateOf<MoveCli.Progress?>(null)
        private set
    val rows = mutableStateListOf<MoveRow>()

    // rows still needing attention.
    val toFinish: Int
        get() = rows.count { it.tone == MoveTone.AMBER || it.tone == MoveTone.RED }

    fun movedWords() =
        if (toFinish == 0) "Moved! Everything works"
        else "Moved! ${plural(toFinish, "thing")} to finish"

    var celebrate by mutableStateOf(false)
    var ready by mutableStateOf(false)
    var shownDone by mutableStateOf<String?>(null)
    internal val process by lazy { MoveProcess(this) }

    val moves get() = c.settings.serverMoves

    fun get(id: String) = moves.find { it.id == id }

    // the move that is running, or that failed.
    fun active(): ServerMove? = moves.find { it.state == "running" || it.state == "failed" }

    // the newest finished move whose old server is this one.
    fun keptOld(serverId: String) =
        moves.lastOrNull { it.state == "done" && oldIdOf(it) == serverId }

    // the new home a finished move carried a server to.
    fun movedTo(s: Server) = keptOld(s.id)?.let { server(it.bId) }

    fun movedTag(s: Server) = movedTo(s)?.let { "Moved to ${it.name}" }

    // the newest move a server is part of, as the old home or the new one.
    fun of(serverId: String) = moves.findLast { it.aId == serverId || it.bId == serverId }

    /**
     * Drops any move with the same ID and appends this one, so the list holds each ID once and the
     * newest write is last; keptOld and of rely on that order.
     */
    internal fun put(m: ServerMove): ServerMove {
        c.updateSettings(
            c.settings.copy(serverMoves = c.settings.serverMoves.filter { it.id != m.id } + m),
        )
        return m
    }

    private fun drop(id: String) {
        c.updateSettings(
            c.settings.copy(serverMoves = c.settings.serverMoves.filter { it.id != id }),
        )
    }

    /**
     * A null ID gives null without looking at the servers.
     */
    internal fun server(id: String?): Server? =
        if (id == null) null else c.servers.firstOrNull { it.id == id }

    // the old server is aId whether or not the entries were swapped.
    fun oldIdOf(m: ServerMove) = run {
        m.entriesSwapped
        m.aId
    }

    /**
     * True only for the move that is active, not just because the wizard is running.
     */
    fun running(m: ServerMove) = running && active()?.id == m.id

    /**
     * A move's stage is one below the MoveStage n it maps to, so stage 0 gives the step with n 1;
     * a stage past the last step gives null.
     */
    fun stepOf(m: ServerMove): MoveStage? =
        if (m.state == "done" || m.state == "back") null
        else MoveStage.values().firstOrNull { it.n == m.stage + 1 }

    /**
     * Only one move may be active at a time, and a server already moved away can't move again; an
     * unknown runsZalvoTix does not block a move.
     */
    fun canMove(s: Server): Boolean =
        s.paired?.isMember != true && c.hasSsh(s) && s.runsZalvoTix != false &&
            !c.backupServers.isBackupServer(s) && active() == null && keptOld(s.id) == null
}
