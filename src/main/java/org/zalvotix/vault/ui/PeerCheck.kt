package org.zalvotix.vault.ui

import java.util.concurrent.ConcurrentHashMap

import org.zalvotix.admin.vpn.Candidate

/** Decides whether a connecting peer process may be trusted. */
internal object PeerCheck {
    private const val BUNDLED_JAVA = "lib/runtime/bin/java"
    const val PACKAGE = "zalvotix-desktop"
    const val PROGRAM = "/opt/zalvotix-desktop/bin/ZalvoTix"

    /**
     * Variables that load code into, or confuse, a process before our
     * code runs. Their presence means we must not trust the process.
     */
    val RISKY_ENV = setOf(
        "LD_PRELOAD", "LD_LIBRARY_PATH", "LD_AUDIT",
        "JAVA_TOOL_OPTIONS", "_JAVA_OPTIONS", "JDK_JAVA_OPTIONS",
    )

    /**
     * The installed application's path: group 1 is its root, group 2 the
     * launcher's path below that root.
     */
    private val APP_PATH = Regex("")

    /** Interpreters into which anything could have been injected. */
    private val INTERPRETER =
        Regex("^(python[0-9.]*|perl[0-9.]*|ruby[0-9.]*|node|nodejs|bash|sh|dash|zsh|fish|php[0-9.]*|lua[0-9.]*|tclsh[0-9.]*|jshell|jrunscript|java|javaw)$")

    private val TWO_PART = setOf(
        "--add-opens", "--add-exports", "--add-modules", "--add-reads",
        "--limit-modules", "--enable-native-access", "--add-launcher",
    )

    /** Options that switch observation or injection on. */
    private val FOREIGN_OPTION = Regex(
        "^(-javaagent|-agentlib|-agentpath|-Xbootclasspath|-Xrun|-Xdebug|-Xnoagent|-XX:On|-XX:Flags|--patch-module|--upgrade-module-path|-Djava\\.system\\.class\\.loader|-Djava\\.class\\.path|-Djava\\.ext\\.dirs|-Djava\\.endorsed\\.dirs|-Djdk\\.module\\.path|-Djava\\.security\\.(manager|policy|properties)|-splash)",
    )

    /**
     * Hard checks — all must hold:
     *   - uid == ours, exe == the app's program, no tracer;
     *   - the program is root-owned and beyond our reach;
     *   - the installed program is intact;
     *   - no risky environment variable.
     */
    fun genuine(pid: Int, ownUid: Int, facts: PeerFacts, app: OwnApp = OwnApps.ZALVOTIX): Boolean {
        if (facts.uid(pid) != ownUid) return false
        if (facts.exe(pid) != app.pcProgram) return false
        if (facts.tracerPid(pid) != 0) return false
        if (!facts.rootOwnedOutOfReach(app.pcProgram)) return false
        if (!facts.programIntact(app)) return false
        val env = facts.envNames(pid) ?: return false
        return env.none { it in RISKY_ENV }
    }

    /**
     * A client still running a program whose executable has since been
     * replaced (its exe shows " (deleted)"). Accepted only if the deleted
     * executable was root-owned and everything else holds.
     */
    fun previousVersionRunning(pid: Int, ownUid: Int, facts: PeerFacts, app: OwnApp = OwnApps.ZALVOTIX): Boolean {
        if (facts.uid(pid) != ownUid) return false
        if (facts.exe(pid) != app.pcProgram + " (deleted)") return false
        if (facts.tracerPid(pid) != 0) return false
        if (!facts.deletedExeRootOwned(pid)) return false
        val env = facts.envNames(pid) ?: return false
        return env.none { it in RISKY_ENV }
    }

    /**
     * A client of ours in the middle of a package upgrade: every check holds
     * except that the installed program does not (yet) pass its integrity check.
     */
    fun settling(pid: Int, ownUid: Int, facts: PeerFacts, apps: List<OwnApp> = OwnApps.all): Boolean =
        apps.any { app ->
            facts.uid(pid) == ownUid &&
            facts.exe(pid) == app.pcProgram &&
            facts.tracerPid(pid) == 0 &&
            facts.rootOwnedOutOfReach(app.pcProgram) &&
            facts.ownedByPackage(app.pcProgram, app.pcPackage) &&
            facts.envNames(pid)?.none { it in RISKY_ENV } == true &&
            !facts.programIntact(app)
        }

    /**
     * Does this process still look like the one we once accepted?
     * `true` means a mark — when in doubt always mark.
     */
    fun tampered(pid: Int, facts: PeerFacts, provenGenuine: Boolean = false): Boolean {
        val exe = facts.exe(pid) ?: return true
        // A vanished program that has not been proven genuine is suspect.
        if (exe.endsWith(" (deleted)") && !provenGenuine) return true
        return facts.tracerPid(pid) != 0
    }

    /** The files whose bytes the running Java edition took with it: the
     *  archives named on its command line. `null` means a form we cannot
     *  follow — an option that injects code, a missing option value, no
     *  archive at all, or a file outside `root` — so the check must not
     *  pass silently. */
    private fun javaFiles(cmd: List<String>, root: String): List<String>? {
        val files = mutableListOf<String>()
        var i = 1
        var archive = false
        fun next(): String? { i += 1; return cmd.getOrNull(i) }
        while (i < cmd.size) {
            val a = cmd[i]
            if (FOREIGN_OPTION.containsMatchIn(a)) return null
            when {
                a.startsWith("@") -> return null
                a in TWO_PART -> next()
                a == "" || a == "-classpath" || a == "--class-path" -> { val value = next() ?: return null; files += value.split(*charArrayOf()).filter { s -> s.isNotEmpty() }; archive = true }
                a.startsWith("--class-path=") -> { files += a.substringAfter('=').split(*charArrayOf()).filter { it.isNotEmpty() }; archive = true }
                a == "" || a == "--module-path" -> { val value = next() ?: return null; files += value.split(*charArrayOf()).filter { s -> s.isNotEmpty() } }
                a.startsWith("--module-path=") -> files += a.substringAfter('=').split(*charArrayOf()).filter { it.isNotEmpty() }
                a == "-jar" -> { files += next() ?: return null; archive = true; i = cmd.size }
                a.startsWith("-Djava.library.path=") -> files += a.substringAfter('=').split(*charArrayOf()).filter { it.isNotEmpty() }
                a.startsWith("-") -> Unit
                else -> {
                    if (cmd.drop(i + 1).any { FOREIGN_OPTION.containsMatchIn(it) }) return null
                    i = cmd.size
                }
            }
            i += 1
        }
        if (!archive) return null
        return files.takeIf { paths -> paths.all { it.startsWith("$root/") && ".." !in it.split(*charArrayOf()) } }
    }

    /**
     * Recognises a foreign edition by what is installed: its executable must
     * lie under an application root, be root-owned and beyond our reach,
     * belong to a package that is none of ours and run with a clean
     * environment. The bundled Java may additionally only load archives of
     * that same package below its root.
     */
    fun edition(pid: Int, ownUid: Int, facts: PeerFacts, name: String): Candidate? {
        if (facts.uid(pid) != ownUid) return null
        val exe = facts.exe(pid) ?: return null
        val m = APP_PATH.matchEntire(exe) ?: return null
        val root = m.groupValues[1]
        val launcher = m.groupValues[2]
        // A ".." segment would leave the tree we verify.
        if (".." in exe.split(*charArrayOf())) return null
        // Only the bundled Java may run from the runtime directory.
        val ours = (launcher == BUNDLED_JAVA)
        if (launcher.startsWith("lib/runtime/") && !ours) return null
        // A bare interpreter could run anything, so it is refused.
        if (!ours && INTERPRETER.matches(exe.substringAfterLast('/'))) return null
        if (!facts.rootOwnedOutOfReach(exe)) return null
        // It must belong to a package that is none of ours.
        val pkg = facts.packageOf(exe)
            ?.takeIf { it.isNotBlank() && OwnApps.all.none { own -> own.pcPackage == it } }
            ?: return null
        // No risky environment variable.
        val env = facts.envNames(pid) ?: return null
        if (env.any { it in RISKY_ENV }) return null
        // For the bundled Java, every archive it loaded must be root-owned
        // and belong to the same package.
        if (ours) {
            val cmd = facts.cmdline(pid) ?: return null
            for (file in javaFiles(cmd, root) ?: return null)
                if (!facts.rootOwnedOutOfReach(file) || !facts.ownedByPackage(file, pkg)) return null
        }
        val sha = facts.sha256(exe) ?: return null
        return Candidate(
            key = "$pkg:$exe",
            fingerprint = sha,
            name = name.trim().let { it.ifBlank { pkg } }.take(60),
            detail = "$pkg$exe",
        )
    }

    /** Admits a process whose executable is root-owned, beyond our reach and
     *  belongs to our desktop package or to the package of one of our apps. */
    fun allow(pid: Int, facts: PeerFacts, apps: List<OwnApp> = OwnApps.all): Boolean {
        val exe = facts.exe(pid) ?: return false
        if (exe.startsWith("/opt/zalvotix") && facts.rootOwnedOutOfReach(exe) &&
            facts.ownedByPackage(exe, PACKAGE)) return true
        return apps.any { app ->
            exe.startsWith("${app.pcRoot}/") &&
                facts.rootOwnedOutOfReach(exe) && facts.ownedByPackage(exe, app.pcPackage)
        }
    }

    /**
     * Remembers processes once found genuine, so that a process whose program
     * has since been replaced is still recognised as long as it is the very
     * same process (same start time) and nothing else about it changed.
     */
    class KnownGenuine(private val apps: List<OwnApp> = OwnApps.all) {

        private class Seen(val start: Long, val app: OwnApp)

        class Verdict(
            /** Whether the peer may be trusted. */
            val genuine: Boolean,
            /** Whether trust rests on something other than a fresh [genuine] check. */
            val viaMemory: Boolean,
            /** Which of our own apps it is. */
            val app: OwnApp? = null,
        )

        /** pid -> start time and app at the moment it was found genuine. */
        private val seen = ConcurrentHashMap<Int, Seen>()

        /** A fresh check first; memory counts only for the very same process. */
        fun check(pid: Int, ownUid: Int, facts: PeerFacts): Verdict {
            for (app in apps) {
                if (PeerCheck.genuine(pid, ownUid, facts, app)) {
                    facts.startTime(pid)?.let { seen[pid] = Seen(it, app) }
                    return Verdict(true, false, app)
                }
                if (PeerCheck.previousVersionRunning(pid, ownUid, facts, app)) return Verdict(true, true, app)
            }
            val kept = seen[pid] ?: return Verdict(false, false)
            // A different start time means a different process (pid reuse).
            val correlated = facts.startTime(pid) == kept.start &&
                    facts.uid(pid) == ownUid &&
                    facts.tracerPid(pid) == 0 &&
                    facts.exe(pid)?.removeSuffix(" (deleted)") == kept.app.pcProgram &&
                    facts.envNames(pid)?.none { it in PeerCheck.RISKY_ENV } == true
            if (!correlated) seen.remove(pid)
            return Verdict(correlated, correlated, if (correlated) kept.app else null)
        }
    }
}
