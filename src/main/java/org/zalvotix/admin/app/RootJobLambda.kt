package org.zalvotix.admin.app

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withContext

import org.zalvotix.admin.model.Server

internal suspend fun Controller.rootJobLambda(
    lp: String?,
    lpDone: String,
    rootDone: String,
    server: Server,
    key: String,
    title: String,
    verb: String,
    tab: String,
    onDone: ((Int) -> Unit)?,
    asRoot: String
) {
    // With an empty done, neither task ran, so the job is handed to a terminal tab.
    suspend fun report(done: String, out: String, exit: Int) {
        // Removed first, so the server leaves systemJobs on every path, terminal included.
        systemJobs.remove(server.id)
        if (done.isEmpty()) {
            jobNote(
                server,
                key,
                "$title: needs a terminal",
                "",
                false
            )
            say(
                "No background way to ${verb.lowercase()} ${server.name} without a password" + (if (out.isNotBlank()) " ($out)" else "") + ". It opens in a terminal, where you can sign in yourself.",
                false
            )
            runInTab(
                server,
                "$title: ${server.name}",
                tab
            )
            return
        }
        p.log("system job ${server.name}: $title via $done exit $exit")
        jobNote(
            server,
            key,
            "$title on ${server.name} ${if (exit == 0) "finished" else "failed"}",
            if (exit == 0) "" else out,
            false
        )
        // ZalvoTix's task prefixes its capitalised done text with the server name; the root
        // path says "Finished on <name>."
        val note = if (exit == 0) "${done.replaceFirstChar { it.uppercase() }.let { if (done == lpDone) "${server.name}: $it" else "Finished on ${server.name}" }}." else "$title didn't finish on ${server.name}. $out".trim()
        say(
            note,
            exit != 0
        )
        activity.appTaskEnded(
            server,
            title,
            exit == 0
        )
        checkNow(
            server,
            false
        )
        onDone?.invoke(exit)
    }
    var done = ""
    var out = ""
    // -1 means no task reported an exit code.
    var exit = -1
    // ZalvoTix's own task goes first; running as root is the fallback.
    try {
        if (lp != null) {
            val (r, o) = withContext(p.io) { rootJobRun(server, lp) }
            when {
                r != null &&
                    r.exit == 0 -> {
                    done = lpDone
                    exit = 0
                }

                // A nonzero exit still counts as ZalvoTix's result unless it needs a password,
                // exits 127 or says "not installed"; only those fall back to root.
                r != null &&
                    !needsPassword(r) && r.exit != 127 && !r.out.contains("not installed") -> {
                    done = lpDone
                    exit = r.exit
                    out = "ZalvoTix's task ended with exit code ${r.exit}."
                }

                else -> {
                    out = o ?: ""
                }
            }
        }
        // Root runs only when ZalvoTix's task didn't take the job.
        if (done.isEmpty()) {
            val (root, ro) = withContext(p.io) { rootJobAsRoot(server, asRoot) }
            if (root != null) {
                done = rootDone
                exit = root.exit
                if (root.exit != 0) out = "It ended with exit code ${root.exit}."
            } else if (out.isEmpty()) {
                out = ro ?: ""
            }
        }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        // Nothing that can throw follows a set done, so it stays empty and report opens a
        // terminal.
        out = "Something went wrong (${e::class.simpleName})."
    }
    report(
        done,
        out,
        exit
    )
}

/** ZalvoTix's task over the server's own login, allowed an hour. */
private fun Controller.rootJobRun(server: Server, lp: String) = loginRun(server, lp, null, 3_600_000)

/** The job over the root login, allowed an hour. */
private fun Controller.rootJobAsRoot(server: Server, asRoot: String) = rootRun(server, asRoot, 3_600_000)
