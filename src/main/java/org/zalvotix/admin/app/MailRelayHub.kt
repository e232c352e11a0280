/*
 * Turns a server into a LibrePost mail relay and pairs a home server with such a relay, all over
 * SSH, and exposes each job's progress as Compose state. Each job resets steps through begin,
 * moves rows by id through WORKING to DONE or FAILED, and returns null on success or a message
 * otherwise. The running flag is set before the try and cleared in finally, so a second job
 * started meanwhile is refused. Remote work goes through c.caps.run, and its output is read for
 * the lp-no-cli marker, exit codes or an lp-use-rc line. During pairing, an exception or
 * cancellation after the relay has been asked for a code unpairs the relay again.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * Mail relay. Installs LibrePost on a server so it can act as a mail relay, and
 * pairs a home server with such a relay. Progress is kept as a list of steps.
 */
class MailRelayHub(private val c: Controller) {

    /**
     * Rebuilt by begin for each job; ids must be unique, since row always takes the first match.
     */
    val steps = mutableStateListOf<KindRow>()
    /**
     * Guards both install and pair; it is cleared in finally, so an early return through fail also
     * resets it.
     */
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    /**
     * Both servers are set at the start of each job and are left as they are after it ends.
     */
    var relay by mutableStateOf<Server?>(null)
    var home by mutableStateOf<Server?>(null)

    /**
     * True only when there are rows, no job is running and no row is WAITING or WORKING.
     */
    val finished: Boolean get() = steps.isNotEmpty() && !running &&
        steps.none { it.state == LinkStep.State.WAITING || it.state == LinkStep.State.WORKING }
    /**
     * Independent of running, so it can be true while a job is still going.
     */
    val failed: Boolean get() = steps.any { it.state == LinkStep.State.FAILED }

    /**
     * Replaces every row with the given id and label pairs in order and clears message; callers
     * set running themselves.
     */
    private fun begin(vararg rows: Pair<String, String>) {
        steps.clear()
        rows.forEach { (id, label) -> steps.add(KindRow(id, label)) }
        message = ""
    }

    /**
     * Throws NoSuchElementException when no row has the id, so ids must come from installRows or
     * pairRows.
     */
    private fun row(id: String): KindRow = steps.first { it.id == id }

    /**
     * Marks the row FAILED with the reason, copies it into message and returns it, so callers can
     * end a job with return fail(...).
     */
    private fun fail(id: String, why: String): String {
        row(id).state = LinkStep.State.FAILED
        row(id).note = why
        message = why
        return why
    }

    /** Which domain the relay carries mail for, and therefore what its
     *  post.<domain> host is called. Null when that can not be worked out
     *  rather than a name taken out of the air. */
    fun mailDomain(home: Server?): String? {
        if (home == null) return null
        // A set override wins over both lookups below.
        domainOverride?.let { return it(home) }
        // Takes the first domain flagged for mail whose servers include home by id.
        c.domains.rows()
            .firstOrNull { it.mail && it.servers.any { s -> s.id == home.id } }
            ?.name?.lowercase()?.let { return it }
        // Falls back to the first wanted DNS entry recorded under home's id, or null.
        return c.dnsWanted.rows[home.id]?.firstOrNull()?.domain?.lowercase()
    }

    /**
     * For example, a home whose mail domain is Example.org yields post.example.org; a missing
     * domain, or one Zone.validDomain rejects, yields null.
     */
    fun relayName(home: Server?): String? {
        val domain = mailDomain(home) ?: return null
        if (!Zone.validDomain(domain)) return null
        return "post.$domain"
    }

    /**
     * These ids are the ones install passes to row and fail.
     */
    fun installRows() = arrayOf(
        "name" to "Give the relay its name",
        "app" to "Install LibrePost",
        "start" to "Start the relay",
    )

    suspend fun install(relay: Server, homeHint: Server?): String? {
        // Returns before begin runs, so the running job's rows stay untouched.
        if (running) return "Already working."
        this.relay = relay; this.home = homeHint
        begin(*installRows())
        running = true
        return try {
            if (!c.hasSsh(relay)) {
                return fail("name", "${relay.name} needs an SSH login here.")
            }
            // Probes again before capabilities are read, so the checks below see fresh data.
            c.caps.probe(relay, true)
            val caps = c.caps.of(relay)
            if (caps == null || !caps.lp) {
                return fail("name", "ZalvoTix isn't on ${relay.name} yet, and LibrePost runs inside it.")
            }
            if (!caps.canAct) {
                return fail("name", caps.sudoNote ?: "${relay.name} needs a login that can use sudo.")
            }

            // The relay's name comes from the home server's mail domain.
            row("name").state = LinkStep.State.WORKING
            // A null homeHint gives a null name, and the message then says "your home server".
            val name = relayName(homeHint)
            if (name == null) {
                return fail(
                    "name",
                    "LibrePost needs a name such as post.example.org, and " +
                        "${homeHint?.name ?: "your home server"} has no mail domain the app knows. " +
                        "Add the domain to ${homeHint?.name ?: "it"} first.",
                )
            }
            row("name").state = LinkStep.State.DONE
            row("name").note = name

            row("app").state = LinkStep.State.WORKING
            // The install runs only when the relay's app list lacks LibrePost; a null list counts
            // as empty.
            if (Product.LIBREPOST.id !in (relay.apps ?: emptyList())) {
                // The limit given to run is larger than the one inside the script, so the script's
                // own timeout is reached first.
                val installed = c.caps.run(
                    relay,
                    LpCli.script(arrayOf("app", "install", "librepost"), 3300),
                    3400,
                )
                // The scripts print this marker when the zalvotix command is not found.
                if ("lp-no-cli" in installed.out) {
                    return fail("app", "ZalvoTix isn't on ${relay.name}.")
                }
                if (installed.exit != 0) {
                    return fail("app", lastLine(installed.out)
                        ?: "ZalvoTix couldn't install LibrePost (exit code ${installed.exit}).")
                }
            }
            // Saves the relay's hostname without applying it yet.
            val named = c.caps.run(
                relay,
                LpCli.script(arrayOf("config", "update", "CFG_LIBREPOST_HOSTNAME=$name", "--no-apply"), 90),
                120,
            )
            // The hostname is saved on every install, even when LibrePost was already there.
            if (named.exit != 0) {
                return fail("app", lastLine(named.out) ?: "LibrePost's name couldn't be saved.")
            }
            // Appending and then calling distinct keeps a repeated install from listing the app
            // twice.
            c.upsertApps(relay, ((relay.apps ?: emptyList()) + Product.LIBREPOST.id).distinct())
            row("app").state = LinkStep.State.DONE

            row("start").state = LinkStep.State.WORKING
            // Provisioning gets a longer limit than the naming step (600 inside the script, 700
            // for run).
            val provisioned = c.caps.run(
                relay,
                LpCli.script(arrayOf("librepost", "provision"), 600),
                700,
            )
            if (provisioned.exit != 0) {
                return fail("start", lastLine(provisioned.out)
                    ?: "The relay didn't start (exit code ${provisioned.exit}).")
            }
            row("start").state = LinkStep.State.DONE
            row("start").note = "Accepts mail only for your own domains"

            message = "${relay.name} is a mail relay."
            // Refreshes the relay's checks and capabilities so the rest of the app sees the new
            // app.
            c.check(relay)
            c.caps.probe(relay, true)
            // Null tells the caller the install succeeded.
            null
        } catch (e: Exception) {
            "Something went wrong (${e::class.simpleName})."
        } finally {
            running = false
        }
    }

    /**
     * These ids are the ones pair passes to row and fail.
     */
    fun pairRows(home: Server, relay: Server) = arrayOf(
        "code" to "Ask ${relay.name} for a pairing code",
        "use" to "Hand it to ${home.name}",
        "check" to "Check that mail can flow",
    )

    /** True only when the home server's status says it is paired and the
     *  tunnel is up. */
    fun homeUp(json: String): Boolean {
        // Unparsable output yields false; a JSON true and a string "true" both have content
        // "true". For example, {"paired":true,"tunnel_up":false} gives false.
        val obj = LpCli.json(json) ?: return false
        return (obj["paired"] as? JsonPrimitive)?.content == "true" &&
            (obj["tunnel_up"] as? JsonPrimitive)?.content == "true"
    }

    suspend fun pair(home: Server, relay: Server): String? {
        if (running) return "Already working."
        this.relay = relay; this.home = home
        begin(*pairRows(home, relay))
        running = true
        var used = false   // once the relay has made a code, an error unpairs it
        return try {
            // Both checks happen before anything runs remotely, so nothing needs undoing here.
            if (!c.hasSsh(home) || !c.hasSsh(relay)) {
                return fail("code", "Both servers need an SSH login here.")
            }
            // Checks home first and then relay; the first server that falls short ends the job.
            for (s in listOf(home, relay)) {
                c.caps.probe(s, true)
                val caps = c.caps.of(s)
                if (caps == null || !caps.lp) {
                    return fail("code", "ZalvoTix isn't on ${s.name}.")
                }
                if (!caps.canAct) {
                    return fail("code", caps.sudoNote ?: "${s.name} needs a login that can use sudo.")
                }
            }

            row("code").state = LinkStep.State.WORKING
            val made = c.caps.run(relay, codeScript(), 400)
            // From here on, an exception or cancellation unpairs the relay in the catch blocks.
            used = true
            if ("lp-no-cli" in made.out) {
                return fail("code", "ZalvoTix isn't on ${relay.name}.")
            }
            // Takes the first LPOST1- token followed by 20 to 4000 characters of letters, digits,
            // underscore, equals or hyphen.
            val code = Regex("""LPOST1-[A-Za-z0-9_=-]{20,4000}""").find(made.out)?.value
            if (code == null) {
                // Shows the last line that says something, never the code itself.
                return fail("code", errorLine(made.out)
                    ?: "${relay.name} didn't make a pairing code. Is its relay running?")
            }
            row("code").state = LinkStep.State.DONE
            row("code").note = "A code that works once"
            row("use").state = LinkStep.State.WORKING

            // useScript checks the code again; an IllegalArgumentException from it reaches the
            // generic catch, which unpairs.
            val applied = c.caps.run(home, useScript(code), 400)
            if ("lp-no-cli" in applied.out) {
                undo(relay)
                return fail("use", "ZalvoTix isn't on ${home.name}.")
            }
            // Reads the exit status that USE_SUFFIX echoes; a missing line counts as failure, so
            // "lp-use-rc=0" passes and "lp-use-rc=2" fails.
            val rc = Regex("lp-use-rc=(\\d+)").find(applied.out)?.groupValues?.get(1)?.toIntOrNull()
            if (rc == null || rc != 0) {
                undo(relay)
                return fail("use", errorLine(applied.out)
                    ?: "${home.name} didn't take the code. Its mail server may not be running.")
            }
            row("use").state = LinkStep.State.DONE
            row("use").note = "${home.name}'s mail now goes through ${relay.name}"

            // Asks the home server up to six times whether the tunnel is up.
            row("check").state = LinkStep.State.WORKING
            var up = false
            var tries = 0
            // tries grows only after a failed check, so at most six checks run, each failed one
            // followed by c.p.sleep(5_000).
            while (tries < 6 && !up) {
                val json = c.caps.run(
                    home,
                    LpCli.script(arrayOf("librepost", "home", "--json"), 90),
                    120,
                ).out
                up = homeUp(json)
                if (!up) {
                    c.p.sleep(5_000)
                    tries += 1
                }
            }
            if (!up) {
                row("check").state = LinkStep.State.FAILED
                row("check").note = "The link is set up but the tunnel hasn't answered yet. It is checked again by itself."
                // The link exists on both ends, so it is recorded even though
                // the tunnel hasn't answered.
                c.updateSettings(c.settings.copy(mailLinks = (c.settings.mailLinks + "${home.id}:${relay.id}").distinct()))
                // The text is returned as the result, so the caller gets a message even though the
                // link was saved.
                message = "${home.name} is linked to ${relay.name}, but the tunnel hasn't answered yet."
                return message
            }
            row("check").state = LinkStep.State.DONE
            row("check").note = "The tunnel is up"

            // Links are kept as "homeId:relayId", and distinct stops a repeated pairing from
            // adding a second copy.
            c.updateSettings(c.settings.copy(mailLinks = (c.settings.mailLinks + "${home.id}:${relay.id}").distinct()))
            c.users.log(home, "Mail goes through the relay ${relay.name}")
            message = "${home.name}'s mail now goes through ${relay.name}."
            null
        } catch (e: CancellationException) {
            // CancellationException must be caught before Exception; NonCancellable lets the
            // suspending undo run inside a cancelled coroutine, and rethrowing keeps the
            // cancellation.
            if (used) withContext(NonCancellable) { undo(relay) }
            throw e
        } catch (e: Exception) {
            // runCatching drops any undo error, so the generic message is still returned.
            if (used) runCatching { undo(relay) }
            "Something went wrong (${e::class.simpleName})."
        } finally {
            running = false
        }
    }

    // Unpairs the relay; a failure here is ignored.
    private suspend fun undo(relay: Server) {
        // The result of the run is discarded, including a non-zero exit.
        runCatching {
            c.caps.run(relay, LpCli.script(arrayOf("librepost", "unpair"), 120), 150)
        }
    }

    /**
     * Trims each line, skips blank lines and lp- marker lines, and cuts the result to 160
     * characters; for example "ok\nError: disk full\nlp-no-cli" gives "Error: disk full".
     */
    private fun lastLine(out: String): String? =
        out.lineSequence().map { it.trim() }
            .lastOrNull { it.isNotBlank() && !it.startsWith("lp-") }?.take(160)

    // Like lastLine, but strips terminal escape sequences and skips any line
    // that holds a pairing code.
    private fun errorLine(out: String): String? =
        out.lineSequence()
            .map { it.trim().replace(Regex("\u001B\\[[0-9;?]*[ -/]*[@-~]"), "") }
            .lastOrNull { it.isNotBlank() && !it.startsWith("lp-") && !it.contains("LPOST1-") }
            ?.take(160)

    // Both scripts run the CLI as the service account named in its CHECK_USER
    // line. The code is handed over in a file, never on a command line, and
    // script gives the code command a terminal.

    internal fun codeScript(): String = CODE_SCRIPT

    /**
     * The allowed characters exclude the single quote, so the code can sit inside the quoted
     * printf argument that USE_PREFIX opens.
     */
    internal fun useScript(code: String): String {
        require(Regex("LPOST1-[A-Za-z0-9_=-]+").matches(code)) { "not a pairing code" }
        // USE_PREFIX ends with an opening single quote and USE_SUFFIX starts with the closing one.
        return USE_PREFIX + code + USE_SUFFIX
    }

    companion object {
        /**
         * Sets a fixed PATH and the C locale, prints lp-no-cli and exits 127 when zalvotix is
         * missing, reads CHECK_USER from the zalvotix file with sed, then runs the code command
         * under script with /dev/null as the typescript.
         */
        private const val CODE_SCRIPT = """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
lp=${"$"}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
mgr=${"$"}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${"$"}lp" | head -1)
command -v script >/dev/null 2>&1 || { echo 'The relay has no script command.'; exit 1; }
if [ -n "${"$"}mgr" ] && [ "${"$"}mgr" != "${"$"}(id -un)" ]; then if [ "${"$"}(id -u)" = 0 ]; then runuser -u "${"$"}mgr" -- env LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; else sudo -n runuser -u "${"$"}mgr" -- env LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; fi
else LP_NO_BANNER=1 timeout 300 script -qec 'zalvotix librepost code' /dev/null </dev/null; fi
"""

        /**
         * Creates the code file under /run with mktemp, through sudo -n unless running as root,
         * then sets mode 600 and hands the file to the CHECK_USER account when one is named.
         */
        private const val USE_PREFIX = """PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
if [ "${"$"}(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
lp=${"$"}(command -v zalvotix) || { echo lp-no-cli; exit 127; }
mgr=${"$"}(sed -n 's/^CHECK_USER="\([^"]*\)".*/\1/p' "${"$"}lp" | head -1)
f=${"$"}(${"$"}S mktemp /run/lppost.XXXXXX) || exit 1
${"$"}S chmod 600 "${"$"}f"; [ -n "${"$"}mgr" ] && ${"$"}S chown "${"$"}mgr" "${"$"}f"
printf '%s' '"""
        /**
         * Writes the code into the file with tee, runs the use command on it, keeps its exit
         * status in rc before removing the file, and echoes it as lp-use-rc, so pair reads the use
         * command's result rather than the script's.
         */
        private const val USE_SUFFIX =
            """' | ${"$"}S tee "${"$"}f" >/dev/null
if [ -n "${"$"}mgr" ] && [ "${"$"}mgr" != "${"$"}(id -un)" ]; then if [ "${"$"}(id -u)" = 0 ]; then runuser -u "${"$"}mgr" -- env LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${"$"}f" --delete-code-file </dev/null; else sudo -n runuser -u "${"$"}mgr" -- env LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${"$"}f" --delete-code-file </dev/null; fi
else LP_NO_BANNER=1 timeout 300 zalvotix librepost use --code-file "${"$"}f" --delete-code-file </dev/null; fi
rc=${'$'}?
${"$"}S rm -f "${"$"}f"
echo "lp-use-rc=${"$"}rc"
"""
    }

    /**
     * When set, replaces the lookup in [mailDomain].
     */
    internal var domainOverride: ((Server) -> String)? = null
}
