package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SecretKind

/**
 * Per server tools: the readiness check held ahead of a ZalvoTix install,
 * the control panel sign-in, and putting the control panel back on plain http.
 */
class ServerToolsHub(private val controller: Controller) {

    /** Readiness checks per server; absent means not yet run. */
    val checks = mutableStateMapOf<String, CheckView>()
    private val passed = HashSet<String>()

    /** The oldest ZalvoTix whose cli can run the check from here. */
    private val CHECK_SINCE = "0.2.3"

    private val INSTALLER = "https://get.installer.example/install.sh"

    /** The control panel login per server; absent means not opened yet. */
    val logins = mutableStateMapOf<String, PanelLoginView>()
    /** The sign-in reset's steps, filled as they run. */
    internal val loginSteps = mutableStateListOf<LinkStep>()
    /** Putting the control panel back on plain http, per server. */
    val repairs = mutableStateMapOf<String, RepairView>()
    internal val repairSteps = mutableStateListOf<LinkStep>()

    /**
     * The host part takes letters, digits, dots, hyphens, colons for a port and brackets for an
     * IPv6 address; the path stops at whitespace or ')'.
     */
    private val URL = Regex("http://[A-Za-z0-9.:\\[\\]-]+(/[^\\s)]*)?")

    fun open(s: Server, tool: String) {
        // Only the view of the tool being opened is cleared, so it starts fresh; the other tools
        // keep theirs.
        when (tool) {
            "access" -> controller.backupAccess.views.remove(s.id)
            "relay" -> controller.relay.views.remove(s.id)
            "precheck" -> checks.remove(s.id)
        }
        controller.go(Screen.Tool(s.id, tool))
    }

    /**
     * The readiness gate. True when it holds the install for a check first. A
     * pass from [installAfterCheck] is used up by the install that follows.
     * Only a machine with an SSH login is checked.
     */
    fun gate(s: Server): Boolean {
        // remove() is true only when a pass was waiting, so one passed check lets through exactly
        // one install; the next install of the same server is gated again.
        if (passed.remove(s.id)) return false
        if (!controller.hasSsh(s)) return false
        open(s, "precheck")
        return true
    }

    /** Carry the install on the back of a passed checklist. */
    fun installAfterCheck(s: Server) {
        // The pass is recorded before the install starts, so the gate consulted for this install
        // finds it and lets it through once.
        passed.add(s.id)
        controller.goBack()
        controller.installProduct(s, Product.ZALVOTIX)
    }

    /** Whether ZalvoTix runs here and the server isn't backup only. */
    fun hasPanelTools(s: Server): Boolean {
        val c = controller.caps.of(s)
        if (controller.backupServers.isBackupOnly(s)) return false
        // Known capabilities win; without them, a null runsZalvoTix counts as no.
        return if (c != null) c.lp else s.runsZalvoTix == true
    }

    /**
     * What must be true of a machine before the installer builds anything.
     * Where ZalvoTix runs, its cli checks the machine; before that, the
     * installer is fetched fresh and checks it. Names what is wrong.
     */
    suspend fun check(s: Server) {
        checks[s.id] = CheckView(MachinePhase.RUNNING)
        val lp = if (controller.backupServers.isBackupOnly(s)) {
            false
        } else {
            // Unlike hasPanelTools, either source saying yes is enough; a backup only server
            // always takes the installer's check.
            controller.caps.of(s)?.lp == true || s.runsZalvoTix == true
        }
        checks[s.id] = try {
            when {
                // Without ZalvoTix the installer, fetched fresh, runs its
                // own check.
                !lp -> {
                    // PATH and the C locale are fixed so the English messages matched below
                    // ("unknown option", "password is required") come back untranslated. sudo -n
                    // fails instead of prompting, stdin is /dev/null so nothing waits for input,
                    // and a missing curl exits 0 so its marker line is still read.
                    val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                        "command -v curl >/dev/null 2>&1 || { echo lp-check-nocurl; exit 0; }\n" +
                        "f=\$(mktemp) || exit 1\n" +
                        "if curl -fsSL --max-time 60 $INSTALLER -o \"\$f\"; then \$S bash \"\$f\" --check </dev/null 2>&1; echo \"lp-check-rc=\$?\"; else echo lp-check-nofetch; fi\n" +
                        "rm -f \"\$f\"\n"
                    // 150 seconds covers curl's own 60 second limit plus the installer's check.
                    val out = controller.caps.runAdmin(s, script, 150)
                    val text = plainText(out.out)
                    val report = MachineCheck.parse(text)
                    when {
                        // 255 is the status ssh itself gives when it can't connect. It is tested
                        // before the parsed report, and the report is tested before the marker and
                        // message lines, so a readable report wins over any stray text.
                        out.exit == 255 || out.timedOut ->
                            CheckView(MachinePhase.FAILED, message = "Couldn't reach ${s.name} over SSH.")
                        report != null -> CheckView(MachinePhase.DONE, report)
                        "lp-check-nocurl" in text ->
                            // No curl to fetch the installer with.
                            CheckView(
                                MachinePhase.UNSUPPORTED,
                                message = "This machine has no way to download yet, so it is checked while ZalvoTix installs. " +
                                    "A problem stops the install before anything is changed.",
                            )
                        "lp-check-nofetch" in text ->
                            CheckView(
                                MachinePhase.FAILED,
                                message = "${s.name} couldn't download the installer from get.installer.example. " +
                                    "Its internet connection or DNS may be down.",
                            )
                        "unknown option" in text ->
                            // An installer that doesn't know --check.
                            CheckView(
                                MachinePhase.UNSUPPORTED,
                                message = "The check runs as part of the install. A problem stops it before anything is changed, and says what to fix.",
                            )
                        // sudo asks for a password and there is no terminal to
                        // type it on.
                        "password is required" in text || "a terminal is required" in text ->
                            CheckView(
                                MachinePhase.FAILED,
                                message = "This login can't use sudo without a password, so the check can't run. " +
                                    "The root login or a sudo grant is needed.",
                            )
                        else -> {
                            // The installer's last line of its own names what
                            // is wrong.
                            val first = text.lineSequence().map { it.trim() }
                                .lastOrNull { it.isNotBlank() && !it.startsWith("lp-check") }
                            // Marker lines are skipped and the line is cut to 160 characters; with
                            // no other output a fixed message stands in.
                            CheckView(MachinePhase.FAILED, message = first?.take(160) ?: "The check gave no answer.")
                        }
                    }
                }
                else -> {
                    val out = controller.health.lp(s, arrayOf("system", "check", "--json"), 120)
                    val read = MachineCheck.parse(out.out)
                    // The missing cli marker is tested before the ssh status, so its clearer
                    // message wins.
                    when {
                        "lp-no-cli" in out.out ->
                            CheckView(MachinePhase.FAILED, message = "ZalvoTix isn't on ${s.name}.", installed = true)
                        out.exit == 255 || out.timedOut ->
                            CheckView(MachinePhase.FAILED, message = "Couldn't reach ${s.name} over SSH.", installed = true)
                        else -> {
                            // No json back: the cli may be older than
                            // `system check`.
                            val orOnly = if (read == null) controller.caps.of(s) else null
                            val version = orOnly?.lpVersion
                            when {
                                // A cli reporting 0.2.2 is below CHECK_SINCE 0.2.3 and gets
                                // UNSUPPORTED. An unknown version skips this test and falls to the
                                // cases below.
                                version != null && !org.zalvotix.admin.health.LpCli.atLeast(version, CHECK_SINCE) ->
                                    CheckView(
                                        MachinePhase.UNSUPPORTED,
                                        message = "This ZalvoTix is too old to check from here. Update it, then try again.",
                                        installed = true,
                                    )
                                "password is required" in out.out + out.err ||
                                    "a terminal is required" in out.out + out.err ->
                                    CheckView(
                                        MachinePhase.FAILED,
                                        message = "This login can't use sudo without a password, so the check can't run. " +
                                            "The root login or a sudo grant is needed.",
                                        installed = true,
                                    )
                                // Reached only when the version is unknown or new enough and sudo
                                // raised no complaint.
                                read == null ->
                                    CheckView(MachinePhase.FAILED, message = "${s.name} didn't send back a check.", installed = true)
                                else -> CheckView(MachinePhase.DONE, read, installed = true)
                            }
                        }
                    }
                }
            }
        } catch (_: Exception) {
            // Any exception, including one from the run itself, becomes a plain failure; absent is
            // left unset here.
            CheckView(MachinePhase.FAILED, message = "The check didn't finish.")
        }
    }

    /**
     * One vault entry per server, so each machine's sign-in is kept apart.
     */
    private fun vaultId(s: Server) = "lpwebui:${s.id}"

    private fun parseLogin(out: String): JsonObject? {
        // Only an answer naming the webui_login schema is read; any other is
        // treated as no answer.
        val o = org.zalvotix.admin.health.LpCli.json(out) ?: return null
        // startsWith accepts any schema beginning with the webui_login name.
        return if (org.zalvotix.admin.health.LpCli.schemaOf(o).startsWith("zalvotix.webui_login")) o else null
    }

    /** The problem a failed run reports in ordinary words, or null to read it on. */
    private fun problem(s: Server, out: RunResult): String? = when {
        "lp-no-cli" in out.out -> "ZalvoTix isn't on ${s.name}."
        out.exit == 255 -> "Couldn't reach ${s.name} over SSH."
        // 124 is the status the coreutils timeout command gives when it stops a command, so it is
        // read as too slow like an ssh timeout.
        out.timedOut || out.exit == 124 -> "${s.name} took too long. Try again."
        else -> null
    }

    /**
     * Kept as "user\npass". A save that throws counts as not kept.
     */
    private fun keep(s: Server, user: String, pass: String): Boolean =
        runCatching {
            controller.secrets.save(SecretKind.COMPANY_KEY, vaultId(s), "$user\n$pass")
        }.getOrDefault(false)

    /**
     * The current control panel sign-in, read from the machine and kept in
     * LibreVault. When the cli can't show it, the copy kept in LibreVault is
     * shown instead.
     */
    suspend fun showLogin(s: Server) {
        // The vault is needed before the machine is asked, so nothing is run without somewhere to
        // keep the answer.
        if (!controller.secretsAvailable) {
            logins[s.id] = PanelLoginView(LoginPhase.NEEDS_VAULT, message = LibreVaultNeeded.line(controller.secrets.status))
            return
        }
        logins[s.id] = PanelLoginView(LoginPhase.WORKING)
        val out = controller.health.lp(s, arrayOf("webui", "login", "show", "--json"), 90)
        problem(s, out)?.let {
            logins[s.id] = PanelLoginView(LoginPhase.FAILED, message = it)
            return
        }
        val o = parseLogin(out.out) ?: run {
            // No webui_login answer: a cli older than the webui commands.
            logins[s.id] = PanelLoginView(
                LoginPhase.FAILED,
                message = "This ZalvoTix is too old to show it from here. Update it, then try again.",
            )
            return
        }
        val ok = (o["ok"] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull
        // Only an explicit true shows the details; false or a missing ok falls to the vault copy.
        if (ok == true) {
            val user = (o["username"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
            val pass = (o["password"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
            // Saving on every show keeps the vault copy in step with the machine; kept
            // says whether that save worked.
            logins[s.id] = PanelLoginView(LoginPhase.SHOWN, user, pass, kept = keep(s, user, pass))
            return
        }
        // The cli can't show it; the copy kept in LibreVault is the answer.
        val have = runCatching { controller.secrets.get(SecretKind.COMPANY_KEY, vaultId(s)) }.getOrNull()
            ?.split('\n', limit = 2)
        // An entry with no newline doesn't count, and the reason from the cli is shown instead.
        if (have != null && have.size == 2) {
            logins[s.id] = PanelLoginView(LoginPhase.SHOWN, have[0], have[1], kept = true, from = "LibreVault")
            return
        }
        val reason = (o["reason"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull
        val explain = when (reason) {
            "chosen" -> {
                val u = (o["username"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
                "The password for ${u.ifBlank { "this account" }} is one you chose. " +
                    "ZalvoTix keeps it only in scrambled form, so it can't show it."
            }
            "changed" -> "The password was changed after the saved one was written, so the saved one no longer works."
            "not_applied" -> "The saved sign-in was edited but never applied, so it isn't the one the control panel accepts."
            else -> "The control panel has no sign-in saved."
        }
        // The username may be empty when the cli sent none.
        logins[s.id] = PanelLoginView(
            LoginPhase.CANT_SHOW,
            user = (o["username"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty(),
            message = explain,
        )
    }

    /** Make new control panel sign-in details and keep them in LibreVault. */
    suspend fun resetLogin(s: Server) {
        if (!controller.secretsAvailable) {
            logins[s.id] = PanelLoginView(LoginPhase.NEEDS_VAULT, message = LibreVaultNeeded.line(controller.secrets.status))
            return
        }
        // The step list is rebuilt on every run; indexes 0 and 1 follow the order of the pairs.
        loginSteps.clear()
        listOf("make" to "Make new sign-in details", "keep" to "Keep them in LibreVault")
            .forEach { loginSteps.add(LinkStep(it.first, it.second)) }
        val make = loginSteps[0]
        val keepStep = loginSteps[1]
        make.state = LinkStep.State.WORKING
        logins[s.id] = PanelLoginView(LoginPhase.WORKING)
        val out = controller.health.lp(s, arrayOf("webui", "login", "reset", "--json"), 240)
        val bad = problem(s, out)
        val o = if (bad == null) parseLogin(out.out) else null
        // A known problem is reported before parsing, so output from a failed run is never read as
        // details.
        if (bad != null || o == null) {
            make.state = LinkStep.State.FAILED
            keepStep.state = LinkStep.State.SKIPPED
            val msg = bad ?: "${s.name} didn't make new sign-in details (it may need a newer ZalvoTix). Nothing was changed."
            make.note = msg
            logins[s.id] = PanelLoginView(LoginPhase.FAILED, message = msg)
            return
        }
        // A missing ok counts as not applied, same as false.
        val applied = (o["ok"] as? kotlinx.serialization.json.JsonPrimitive)?.booleanOrNull == true
        if (!applied) {
            // Made but not applied.
            make.state = LinkStep.State.FAILED
            keepStep.state = LinkStep.State.SKIPPED
            val msg = "${s.name} made new details, but the control panel didn't take them yet. Try Show first."
            make.note = msg
            logins[s.id] = PanelLoginView(LoginPhase.FAILED, message = msg)
            return
        }
        make.state = LinkStep.State.DONE
        make.note = "Everyone signed in is signed out"
        val user = (o["username"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
        val pass = (o["password"] as? kotlinx.serialization.json.JsonPrimitive)?.contentOrNull.orEmpty()
        keepStep.state = LinkStep.State.WORKING
        // The machine already holds the new details here, so a failed save can't undo them; the
        // note asks for them to be written down.
        val saved = keep(s, user, pass)
        keepStep.state = if (saved) LinkStep.State.DONE else LinkStep.State.FAILED
        if (!saved) keepStep.note = "LibreVault didn't take it: write it down now"
        // Logged whether or not the vault took them, since the machine changed either way.
        controller.users.log(s, "Made new control panel sign-in details")
        logins[s.id] = PanelLoginView(LoginPhase.MADE, user, pass, kept = saved, message = if (saved) {
            "Kept in LibreVault."
        } else {
            "LibreVault didn't keep them. Write them down now: they aren't shown again."
        })
    }

    /** Dismiss a finished screen so a card can be reopened. */
    fun leaveLogin(s: Server) { logins.remove(s.id); loginSteps.clear() }

    /**
     * Put the control panel back on plain http, then check that it answers.
     */
    suspend fun repair(s: Server) {
        repairs[s.id] = RepairView(RepairPhase.RUNNING)
        repairSteps.clear()
        listOf("fix" to "Put the control panel back on plain http", "look" to "Check that it answers")
            .forEach { repairSteps.add(LinkStep(it.first, it.second)) }
        val fix = repairSteps[0]
        val look = repairSteps[1]
        fix.state = LinkStep.State.WORKING
        val out = controller.health.lp(s, arrayOf("webui", "repair"), 180)
        val bad = problem(s, out)
        // A nonzero exit with no known problem still fails, named by the last non-blank output
        // line, cut to 160 characters.
        if (bad != null || out.exit != 0) {
            val msg = bad ?: plainText(out.out).lineSequence().map { it.trim() }
                .lastOrNull { it.isNotBlank() }?.take(160) ?: "${s.name} couldn't repair it."
            fix.state = LinkStep.State.FAILED
            fix.note = msg
            look.state = LinkStep.State.SKIPPED
            repairs[s.id] = RepairView(RepairPhase.FAILED, message = msg)
            return
        }
        fix.state = LinkStep.State.DONE
        // The http urls the repair printed, shown beside the answer.
        val urls = URL.findAll(plainText(out.out)).map { it.value.trimEnd('.', ',') }.distinct().toList()
        look.state = LinkStep.State.WORKING
        controller.check(s)
        look.state = LinkStep.State.DONE
        // The first url printed is shown beside the step, or nothing when none was printed.
        look.note = urls.firstOrNull().orEmpty()
        controller.users.log(s, "Put the control panel back on plain http")
        repairs[s.id] = RepairView(RepairPhase.DONE, urls)
    }

    fun leaveRepair(s: Server) { repairs.remove(s.id); repairSteps.clear() }

    /**
     * Runs the installer again as root to update the system parts. Null when it
     * worked, else what went wrong.
     */
    suspend fun updateRootParts(s: Server): String? {
        // The installer's output goes to a temp log and only its last 12 lines are printed. 97
        // marks a failed download, kept apart from the installer's own status, and the rc marker
        // is echoed last.
        val script = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "f=\$(mktemp) || exit 1; l=\$(mktemp) || exit 1\n" +
            "if curl -fsSL --max-time 60 $INSTALLER -o \"\$f\"; then \$S bash \"\$f\" </dev/null >\"\$l\" 2>&1; rc=\$?; else rc=97; fi\n" +
            "tail -n 12 \"\$l\"; rm -f \"\$f\" \"\$l\"; echo \"lp-update-rc=\$rc\"\n"
        // 1500 seconds, 25 minutes, for a full install run; the download alone is capped at 60.
        val out = controller.caps.runAdmin(s, script, 1500)
        val text = plainText(out.out)
        val rc = markedRc(text, "lp-update-rc")
        return when {
            // The ssh status is tested before the marker, since a restart can drop the session
            // before the marker is printed.
            out.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
            out.timedOut -> "It took too long. Look at ${s.name}."
            rc == 0 -> null
            rc == 97 -> "${s.name} couldn't download the update from get.installer.example."
            "password is required" in text || "a terminal is required" in text || "must run as root" in text ->
                "${s.name} needs the root login (or a sudo grant) to update its system parts. Add it in Safer logins, then try again."
            else -> text.lineSequence().map { it.trim() }
                .lastOrNull { it.isNotBlank() && !it.startsWith("lp-update") }?.take(160)
                ?: "The update didn't finish on ${s.name}."
        }
    }

}
