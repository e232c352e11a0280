/*
 * Turns an app's name into a shell script that finds a working Docker client on the server and
 * prints the last TAIL lines of each of the app's containers. It falls back to /var/log/<app>.log,
 * or prints a marker when neither is found. That output is then passed to explain. It drops header
 * and blank lines, counts error lines and matches every line against RULES. The result is a
 * LogView of plain findings. Nothing is kept between calls.
 */
package org.zalvotix.admin.health

import org.zalvotix.admin.brand.Brand

/**
 * An app's log: a shell script fetches it on the server, and its lines are then matched against known problems
 * and said in plain words.
 */
object Logs {

    /** How many last lines are read. */
    const val TAIL = 80

    /**
     * A rule adds its sentence once, however many lines match it.
     */
    private class Rule(val rx: Regex, val says: String)

    // Every rule that matches adds its sentence, in this order.
    private val RULES = listOf(
        Rule(Regex("out of memory|\\boom\\b|killed process|cannot allocate memory|memory cgroup out", RegexOption.IGNORE_CASE),
            "It ran out of memory. The server may need more, or another app is using a lot."),
        Rule(Regex("no space left on device|disk quota exceeded", RegexOption.IGNORE_CASE),
            "The disk is full, so it can't write."),
        Rule(Regex("address already in use|bind: .*in use|port is already allocated", RegexOption.IGNORE_CASE),
            "Another program already uses the port it wants."),
        Rule(Regex("permission denied|operation not permitted|read-only file system", RegexOption.IGNORE_CASE),
            "Something couldn't be read or written because of permissions."),
        Rule(Regex("could not resolve|name or service not known|no such host|temporary failure in name resolution|dns (lookup|resolution|error)", RegexOption.IGNORE_CASE),
            "It couldn't look up a name. DNS or the network may be down."),
        Rule(Regex("x509|certificate (has expired|is not valid|verify failed)|tls handshake|ssl.*error", RegexOption.IGNORE_CASE),
            "A certificate problem stopped it from trusting something it talks to."),
        Rule(Regex("connection refused|econnrefused|could not connect to server|connect: connection|no route to host", RegexOption.IGNORE_CASE),
            "It couldn't reach something it needs, like its database. That one may still be starting."),
        Rule(Regex("too many connections|database is locked|deadlock|sqlstate|database system is (starting up|shutting down)", RegexOption.IGNORE_CASE),
            "The database wasn't ready or was too busy."),
        Rule(Regex("unauthori[sz]ed|authentication failed|invalid credentials|wrong password|access denied for user|invalid (token|api key)", RegexOption.IGNORE_CASE),
            "A login failed: a password or key it uses may be wrong."),
        Rule(Regex("panic:|fatal error|segmentation fault|segfault|traceback \\(most recent|unhandled (exception|rejection)|exception in thread", RegexOption.IGNORE_CASE),
            "The app crashed. It is restarted after that, so it may do it again."),
        Rule(Regex("health ?check (failed|failing)|unhealthy", RegexOption.IGNORE_CASE),
            "Its health check is failing."),
    )

    /**
     * Word boundaries keep plurals out: "3 errors" has no match, but "GET /error 500" matches
     * because the slash is a boundary.
     */
    private val ERROR = Regex("\\b(error|err|fatal|panic|exception|failed|critical)\\b", RegexOption.IGNORE_CASE)
    /**
     * A line that matches this is never counted as an error, even if it also matches ERROR. For
     * example, "0 errors, check failed" is dropped because of "0 errors".
     */
    private val NOISE = Regex("\\b(0 errors|no errors|errors? ?= ?0|error_log|loglevel)\\b", RegexOption.IGNORE_CASE)

    /** Printed when the script finds no container for the app. */
    const val NO_CONTAINER = "lp-no-container"
    /** Printed when the script reaches no Docker. */
    const val NO_DOCKER = "lp-no-docker"

    /**
     * The script that fetches a log. It finds docker however the server keeps it and walks every user's rootless
     * socket. Throws when the name is not a plain one.
     */
    fun script(app: String): String {
        // The name is pasted into the script inside single quotes and used in a /var/log path and
        // Docker filters. This requires LpCli.plain to accept it and it must have no slash, or an
        // IllegalArgumentException is thrown.
        require(LpCli.plain(app) && '/' !in app) { "not a plain name" }
        // Each ${'$'} puts a literal dollar sign in the script, so the shell expands those parts
        // later. $app, $TAIL, $NO_DOCKER and $NO_CONTAINER are Kotlin templates filled in now.
        // Containers are looked up by Compose project label first, then by a name starting with
        // the app name. If a readable host log exists, host_log prints it and exits 0. Otherwise a
        // missing Docker client ends with NO_DOCKER and status 3, and no containers ends with
        // NO_CONTAINER and status 4.
        return """
PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
app='$app'; D=''
if command -v docker >/dev/null 2>&1 && docker ps -q >/dev/null 2>&1; then D='docker'
else
  # A rootless Docker's socket is in its user's private /run/user/<uid>: another login only sees it through sudo.
  socks=${'$'}( { ls /run/user/*/docker.sock 2>/dev/null; [ "${'$'}(id -u)" = 0 ] || sudo -n sh -c 'ls /run/user/*/docker.sock' 2>/dev/null; } | sort -u )
  for sock in ${'$'}socks; do
    uid=${'$'}{sock#/run/user/}; uid=${'$'}{uid%%/*}; u=${'$'}(getent passwd "${'$'}uid" | cut -d: -f1); [ -n "${'$'}u" ] || continue
    if [ "${'$'}(id -u)" = 0 ]; then R="runuser -u ${'$'}u --"; elif [ "${'$'}(id -un)" = "${'$'}u" ]; then R=''; else R="sudo -n runuser -u ${'$'}u --"; fi
    X="${'$'}R env DOCKER_HOST=unix://${'$'}sock docker"
    if ${'$'}X ps -q >/dev/null 2>&1; then D="${'$'}X"; break; fi
  done
  # A login that may run commands as the Docker user but not as root (ZalvoTix's own login: sudo -u dockerinstall) sees neither
  # the socket nor runuser: try each user who has a /run/user folder, through sudo -u, which needs no look inside it.
  if [ -z "${'$'}D" ] && [ "${'$'}(id -u)" != 0 ]; then
    for dir in /run/user/*; do
      uid=${'$'}{dir#/run/user/}; u=${'$'}(getent passwd "${'$'}uid" | cut -d: -f1); [ -n "${'$'}u" ] || continue
      [ "${'$'}(id -un)" = "${'$'}u" ] && continue
      X="sudo -n -u ${'$'}u env XDG_RUNTIME_DIR=/run/user/${'$'}uid DOCKER_HOST=unix:///run/user/${'$'}uid/docker.sock docker"
      if ${'$'}X ps -q >/dev/null 2>&1; then D="${'$'}X"; break; fi
    done
  fi
fi
# An app that runs on the host itself (CrowdSec): its own log file, when this login may read it.
host_log() { [ -r "/var/log/${'$'}app.log" ] && { echo "== ${'$'}app"; tail -n $TAIL "/var/log/${'$'}app.log"; exit 0; }; }
[ -n "${'$'}D" ] || { host_log; echo $NO_DOCKER; exit 3; }
ids=${'$'}(${'$'}D ps -a -q --filter "label=com.docker.compose.project=${'$'}app" 2>/dev/null)
[ -n "${'$'}ids" ] || ids=${'$'}(${'$'}D ps -a -q --filter "name=^${'$'}app" 2>/dev/null)
[ -n "${'$'}ids" ] || { host_log; echo $NO_CONTAINER; exit 4; }
for id in ${'$'}ids; do
  echo "== ${'$'}(${'$'}D inspect -f '{{.Name}}' "${'$'}id" 2>/dev/null)"
  ${'$'}D logs --tail $TAIL "${'$'}id" 2>&1
done
"""
    }

    /** What the lines of a log mean, in plain words. */
    fun explain(raw: String): LogView {
        // The "== name" headers printed by the script are dropped, so container names add nothing
        // to the total and trigger no rule. trimEnd also strips a trailing carriage return.
        val lines = raw.lineSequence().map { it.trimEnd() }.filter {
            it.isNotBlank() && !it.startsWith("== ")
        }.toList()
        // A line is counted when it matches ERROR and does not match NOISE.
        val errors = lines.filter { it.contains(ERROR) && !it.contains(NOISE) }
        // Findings follow RULES order, not log order, with at most one per rule. For example, five
        // out-of-memory lines plus one refused connection give two findings, memory first.
        val found = RULES.filter { rule -> lines.any { it.contains(rule.rx) } }
            .map { LogFinding(it.says) }
        // The list is made mutable so that a fallback sentence can be added when no rule matched.
        val findings = found.toMutableList<LogFinding>()
        // If any rule matched, only rule findings are returned. Otherwise, a log with no counted
        // errors gets one calm finding with bad false.
        if (found.isEmpty() && errors.isEmpty())
            findings += LogFinding("Nothing stands out. It looks quiet.", bad = false)
        else if (found.isEmpty())
            // Error lines that no rule knows get a single generic bad finding, and the last of
            // those lines goes into lastError.
            findings += LogFinding("There are error lines, but none of a kind ${Brand.name} knows. The last one is below.", bad = true)
        // total counts the kept lines, not the raw ones. lastError is null when no line counted as
        // an error.
        return LogView(findings, errors.size, lines.size, errors.lastOrNull()?.let { clean(it) }, raw)
    }

    /** An error line as you would read it: colours gone, timestamp gone, cut to 200 characters. */
    fun clean(line: String): String =
        line.replace(Regex("\u001B\\[[0-9;]*m"), "")
            .replace(Regex("^\\d{4}-\\d{2}-\\d{2}T[\\d:.]+Z?\\s*"), "")
            .trim().take(200)
}
