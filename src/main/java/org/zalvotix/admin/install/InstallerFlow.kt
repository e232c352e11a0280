package org.zalvotix.admin.install

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.app.NewServerSafety
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SetupRun
import org.zalvotix.admin.app.WStep
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SetupDraft

/**
 * The add-a-server flow: which trail ([path]) is being walked, the pages walked so far ([stack],
 * "start" first), the server it is about, and the answers given on the way ([draft], [choice]).
 * A trail in progress is kept in the settings as a [SetupDraft] so it can be carried on later.
 * Opened for one step of a server ([single]), the stack holds just that step's page.
 */
class Installer(private val c: Controller) {
	/** True while the flow is on screen. */
	var active by mutableStateOf(false)
		private set
	var path by mutableStateOf<PathId?>(null)
	val stack = mutableStateListOf<String>()
	/** Just one step for one server, not a whole trail. */
	var single by mutableStateOf(false)
		internal set
	/** The id of the server the flow is about, once there is one. */
	var serverId by mutableStateOf<String?>(null)
	/** The hosting company picked on the way. */
	var provider by mutableStateOf<String?>(null)
	var kind by mutableStateOf<AddKind?>(null)
	/** The step that asked for the flow's runs, handed on in [ctx]. */
	var requester by mutableStateOf<String?>(null)
	/** Loose answers the pages keep for each other, by name. */
	val draft = mutableStateMapOf<String, String>()
	/** The domain asked for, with where its records go. */
	val choice = DomainChoice()
	var facts by mutableStateOf<DomainFacts?>(null)
	var detecting by mutableStateOf(false)
	/** A domain is being bought on the way. */
	var buying by mutableStateOf(false)
	val safety = NewServerSafety(c)
	val run = SetupRun(c)

	/** What [applyDomain] writes, and how it went: "working", "done", or why not. */
	var wantDomain by mutableStateOf("")
	var wantDns by mutableStateOf<String?>(null)
	var wantMove by mutableStateOf(false)
	var domainState by mutableStateOf("")
		private set
	val domainNotes = mutableStateListOf<String>()

	/** The page shown now. */
	val page: String get() = stack.lastOrNull() ?: START

	/** The server the domain step works for. */
	val domainServer: Server? get() = subject()

	/** Opens the flow at its first page, with nothing chosen. */
	fun open() {
		reset()
		stack += START
		active = true
		c.screen = Screen.Doors
	}

	/** Shows [pages] as the pages walked on [id]'s trail, without keeping a draft. */
	fun showPage(id: PathId?, vararg pages: String) {
		reset()
		active = true
		path = id
		stack += pages
	}

	/** Starts walking [id]'s trail from its first page. */
	fun choose(id: PathId) {
		if (!active) open()
		path = id
		Paths.of(id)?.pages?.firstOrNull()?.let { stack += it.id }
		keepDraft()
	}

	/** Shows page [pageId] on top of the ones walked. */
	fun go(pageId: String) {
		if (!active) open()
		stack += pageId
		keepDraft()
	}

	/**
	 * The next page of the trail, or the end of the flow after the last one. A page laid over the
	 * trail (a step opened from another page) goes back to the page under it.
	 */
	fun advance() {
		if (single) { leave(); return }
		val all = path?.let { Paths.of(it) }?.pages.orEmpty()
		val at = all.indexOfFirst { it.id == page }
		if (at < 0 && path != null && stack.size > 1) { back(); return }
		val next = if (at >= 0) due(all.drop(at + 1)) else null
		if (next == null) finish() else go(next)
	}

	/** The first of [pages] to show: a page whose step is already done is passed over where the trail says so. */
	private fun due(pages: List<Page>): String? = pages.firstOrNull { p ->
		!p.skipWhenDone || p.step?.let { Steps.byId[it]?.detect(ctx()) } !is StepStatus.Done
	}?.id

	/** One page back; from the first page (or a single step's own page) the flow closes. */
	fun back() {
		if (stack.size <= 1) { leave(); return }
		val gone = stack.removeAt(stack.lastIndex)
		// Stepping back out of a trail's first page leaves the trail.
		if (path != null && Paths.of(path!!)?.pages?.firstOrNull()?.id == gone) path = null
		keepDraft()
	}

	/** Closes the flow; a trail in progress stays in the settings to carry on later. */
	fun leave() {
		active = false
		single = false
		buying = false
		if (c.screen == Screen.Doors || c.screen == Screen.Wizard) c.screen = Screen.Home
	}

	/** Ends the trail: the draft is dropped and the new server, if any, is opened. */
	fun finish() {
		val id = serverId
		dropDraft()
		reset()
		active = false
		c.screen = Screen.Home
		if (id != null && c.servers.any { it.id == id }) c.select(id)
	}

	/** Carries on the trail kept in the settings. */
	fun resumeDraft() {
		val d = c.settings.setupDraft ?: return
		reset()
		path = d.path?.let { p -> PathId.entries.firstOrNull { it.name == p } }
		stack += d.stack.ifEmpty { listOf(START) }
		provider = d.provider.ifBlank { null }
		choice.domain = d.domain
		choice.dns = d.dns
		choice.move = d.move
		active = true
		c.screen = Screen.Doors
	}

	/** Forgets the trail kept in the settings, and a disk password saved for a server never made. */
	fun discardDraft() {
		safety.abandon()
		dropDraft()
		reset()
	}

	/** The buy wizard carries on at [step]: the trail is shown at that step's page. */
	fun resume(step: String) {
		val id = path ?: PathId.BUY
		val at = when (runCatching { WStep.valueOf(step) }.getOrNull()) {
			WStep.WHERE -> "provider"
			WStep.PLAN -> "plan"
			WStep.BUY -> "confirm"
			WStep.PICK -> "pick"
			WStep.REINSTALL, WStep.ENCRYPT, WStep.INSTALL -> "install"
			WStep.DONE -> "done"
			null -> "install"
		}
		val pages = Paths.of(id)?.pages.orEmpty().map { it.id }
		stack.clear()
		stack += START
		stack += if (at in pages) pages.take(pages.indexOf(at) + 1) else listOf(at)
		path = id
		single = false
		active = true
	}

	/** The server the flow is about. */
	fun subject(): Server? = serverId?.let { id -> c.servers.firstOrNull { it.id == id } }

	/** The step context of the flow now. */
	fun ctx(): StepCtx = StepCtx(c, serverId, path, requester)

	/** The step context of server [s] outside any trail. */
	fun ctxFor(s: Server): StepCtx = StepCtx(c, s.id)

	/** Opens one step of server [s] on its own. */
	fun openStep(s: Server, stepId: String) {
		open()
		stack.clear()
		stack += stepId
		serverId = s.id
		single = true
	}

	/** A step needs the vault first: its page opens, and the step comes back after it. */
	fun needKeeper(stepId: String) {
		draft["keeperFor"] = stepId
		go(KEEPER)
	}

	/** Opens the flow straight at where a piece of hosting of [kind] should go. */
	fun openKind(kind: AddKind) {
		open()
		this.kind = kind
		go("kindwhere")
	}

	/** Opens a linking offer on its own page. */
	fun openOffer(offer: LinkOffer) {
		open()
		kind = offer.kind
		draft["offer"] = offer.key
		stack.clear()
		stack += "linkoffer"
		single = true
	}

	/** Adds a domain the user already has to server [s]. */
	fun openDomainFlow(s: Server) = openStep(s, DomainStep.id)

	/** Rents a server that [serverId]'s move goes to. */
	fun openRentForMove(serverId: String) {
		open()
		draft["move"] = serverId
		choose(PathId.RENT)
	}

	/** Rents a server that lost server [serverId] is restored onto. */
	fun openRentForRestore(serverId: String) {
		open()
		draft["restore"] = serverId
		choose(PathId.RENT)
	}

	/** Makes a new server to keep backups on. */
	fun openBackupServerPath() {
		open()
		kind = AddKind.BACKUPS
		choose(PathId.BACKUPS)
	}

	/** Puts LibreBackup on server [s], which is already there. */
	fun openBackupServerOn(s: Server) {
		if (!active) open()
		kind = AddKind.BACKUPS
		serverId = s.id
		path = PathId.BACKUPS_USE
		go("bsinstall")
	}

	/** A new server of [kind], ordered from a hosting company. */
	fun makeOne(kind: AddKind) {
		this.kind = kind
		choose(when (kind) {
			AddKind.EVERYTHING -> PathId.BUY
			AddKind.MAIL -> PathId.MAIL
			AddKind.BACKUPS -> PathId.BACKUPS
		})
	}

	/** A server the user has, for [kind]: which one is asked next. */
	fun useOne(kind: AddKind) {
		this.kind = kind
		go(if (kind == AddKind.EVERYTHING) "have" else "kinduse")
	}

	/** Puts [kind] on [server], or on a server reached by its address when there is none yet. */
	fun useFor(kind: AddKind, server: Server?) {
		this.kind = kind
		val id = if (kind == AddKind.MAIL) PathId.MAIL_USE else PathId.BACKUPS_USE
		if (server == null) { choose(id); return }
		serverId = server.id
		path = id
		go(if (kind == AddKind.MAIL) due(Paths.mailUse.pages.drop(1))!! else "bsinstall")
	}

	/**
	 * Writes [wantDomain] for server [s] at [wantDns] ("manual" when none), moving its DNS there
	 * when [wantMove]. With [wait] the records are written before this returns and [domainState]
	 * says how that went; otherwise the work goes on in the background.
	 */
	suspend fun applyDomain(s: Server, wait: Boolean = false) {
		val d = wantDomain.trim().lowercase()
		domainNotes.clear()
		if (d.isEmpty()) { domainState = "done"; return }
		val dns = wantDns?.takeIf { it.isNotBlank() } ?: "manual"
		if (!wait || dns == "manual" || wantMove) {
			c.domains.addDomain(s, d, dns, wantMove)
			domainState = "done"
			return
		}
		domainState = "working"
		c.domains.recordDomain(s, d, dns)
		c.domains.startTicks(d)
		val e = c.dnsWanted.apply(s, c.domains.tickHandler(d))
		c.domains.endTicks(d, e == null)
		c.dnsWanted.note?.let { domainNotes += it }
		domainState = e ?: "done"
	}

	private fun reset() {
		stack.clear()
		draft.clear()
		path = null
		single = false
		serverId = null
		provider = null
		kind = null
		requester = null
		facts = null
		detecting = false
		buying = false
		choice.domain = ""; choice.dns = null; choice.move = false; choice.error = ""
		run.reset()
	}

	private fun keepDraft() {
		if (single || path == null) return
		c.updateSettings(c.settings.copy(setupDraft = SetupDraft(path?.name, stack.toList(), provider ?: "",
			choice.domain, choice.dns, choice.move, c.p.now())))
	}

	private fun dropDraft() {
		if (c.settings.setupDraft != null) c.updateSettings(c.settings.copy(setupDraft = null))
	}

	private companion object {
		const val START = "start"
		const val KEEPER = "keeper"
	}
}
