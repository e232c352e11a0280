/*
 * Builds the argument lists for ssh, ssh-keyscan and similar subprocesses, plus the shell
 * one-liners they run on the remote side, from a saved Server record. sshTargetArgs is the shared
 * core: every interactive, status, config-dump and control-master argv ends with its target, so an
 * alias or a validated user@host is chosen the same way everywhere. The unlock builders read the
 * server's unlock block instead and skip multiplexing. The remote scripts for the portal CLI all
 * find the installed script, read CHECK_USER from it and re-run as that user through runuser or
 * sudo runuser. Provider helpers map the saved provider type to a panel link and a display name.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.sshHostForCall
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost

/**
 * Subprocess argvs and the remote command strings passed to them.
 */
object Commands {

    /**
     * The system upgrade chain, spliced into aptUpgrade both bare and inside sudo sh -c '...'; it
     * holds no single quote, so it can sit inside that quoted argument, and aptUpgradeRoot repeats
     * the same text inline.
     */
    private const val APT = "apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade"

    /**
     * curl -fsSL fails on HTTP errors, stays quiet except for errors and follows redirects; the
     * fetched script is piped straight into bash.
     */
    const val LP_INSTALL_ROOT = "curl -fsSL https://downloads.example/install.sh | bash"

    /** Interactive SSH into a server using however the operator reaches it. */
    fun ssh(s: Server): List<String> {
        // No -t here, so ssh allocates a terminal only as it does by default for a session with no
        // remote command.
        return listOf("ssh") + sshTargetArgs(s)
    }

    /**
     * Drop a saved alias that no longer resolves in the supplied ssh config
     * hosts, so the server is reached through its saved host instead.
     */
    fun withoutDeadAlias(s: Server, hosts: List<SshHost>?): Server {
        // A null or blank alias leaves the record as it is; there is nothing to drop.
        val alias = s.sshAlias?.takeIf { it.isNotBlank() } ?: return s
        // No host data means the check cannot run, not that the block is dead.
        if (hosts == null) return s
        // Without a saved host there would be nothing to fall back to, so the alias is kept even
        // if it is dead.
        if (s.host.isBlank()) return s
        if (SshConfig.resolve(hosts, alias) != null) return s
        return s.copy(sshAlias = null)
    }

    /** ssh/scp target args: a saved `Host` alias wins over user@host; a
     *  non-default port and a chosen private key are added otherwise. A
     *  user or host that fails validation becomes `root` / `invalid.invalid`. */
    fun sshTargetArgs(s: Server): List<String> {
        val alias = s.sshAlias?.takeIf { it.isNotBlank() }
        // With an alias, port, key and user are all left to the matching ssh config block; none of
        // the fields below are added.
        if (alias != null) return listOf<String>(alias)
        val args = mutableListOf<String>()
        // Port 22 is ssh's default, so it is left implicit.
        if (s.sshPort != 22) {
            args.add("-p")
            args.add(s.sshPort.toString())
        }
        val key = s.keyPath?.takeIf { it.isNotBlank() }
        // IdentitiesOnly=yes makes ssh offer only this key rather than every agent or default key
        // as well.
        if (key != null) {
            args.add("-o")
            args.add("IdentitiesOnly=yes")
            args.add("-i")
            args.add(key)
        }
        // The first character may not be '-', so a user such as "-oX" cannot be read by ssh as an
        // option; a failing or longer-than-64 user becomes root.
        val user = s.sshUser.takeIf { Regex("[A-Za-z0-9_.][A-Za-z0-9_.-]{0,63}").matches(it) } ?: "root"
        // The host string from sshHostForCall must match the same no-leading-dash rule, up to 253
        // characters including ':', '[', ']' and '%'; otherwise the unroutable invalid.invalid is
        // used so the call fails rather than running with a bad argument.
        val host = sshHostForCall(s).takeIf {
            Regex("[A-Za-z0-9_.:\\[\\]%][A-Za-z0-9_.:\\[\\]%-]{0,252}").matches(it)
        } ?: "invalid.invalid"
        // Example: port 2222, key "/k/id", user "deploy", host "h1" gives -p 2222 -o
        // IdentitiesOnly=yes -i /k/id deploy@h1.
        args.add(user + "@" + host)
        return args
    }

    /**
     * OpenSSH ControlMaster socket path. The `%C` token is OpenSSH's own
     * connection hash, so each target gets its own socket; read-only
     * connections use a separate `cm-ro-` socket.
     */
    fun controlPath(runtimeDir: String, readOnly: Boolean): String {
        val prefix = if (readOnly) "cm-ro-" else "cm-"
        // %C is left literal for ssh to expand; e.g. runtimeDir "/run/x" and readOnly true give
        // "/run/x/cm-ro-%C". closeMaster must build the same path with the same readOnly flag to
        // reach the master that statusSsh opened.
        return runtimeDir + "/" + prefix + "%C"
    }

    /** Options that keep a background status/tool SSH child fully non-
     *  interactive: no password prompts, forwardings cleared, host keys
     *  not updated. Outside Windows the connection is multiplexed through
     *  ControlMaster, kept for 10 minutes by ControlPersist. */
    private fun quietOptions(runtimeDir: String, readOnly: Boolean): List<String> {
        // On a drive-letter runtime dir no ControlMaster options are added at all, so each call
        // opens its own connection.
        val mux = if (isWindowsPath(runtimeDir)) {
            emptyList()
        } else {
            listOf("-o", "ControlMaster=auto", "-o",
                "ControlPath=" + controlPath(runtimeDir, readOnly), "-o",
                "ControlPersist=10m")
        }
        // BatchMode and the zeroed prompts make a missing key or unknown host fail at once instead
        // of hanging a background child; ServerAliveInterval 30 with CountMax 3 drops a dead link
        // after about 90 seconds.
        return listOf("-T",
            "-o", "BatchMode=yes", "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0", "-o", "ConnectTimeout=8",
            "-o", "LogLevel=ERROR", "-o", "ClearAllForwardings=yes", "-o",
            "ForwardAgent=no", "-o", "ForwardX11=no", "-o", "RequestTTY=no") +
            mux +
            listOf("-o", "ServerAliveInterval=30", "-o",
            "ServerAliveCountMax=3", "-o", "UpdateHostKeys=no")
    }

    /** A drive-letter path such as `C:\` or `C:/`. */
    private fun isWindowsPath(p: String): Boolean {
        // Needs at least three characters: "C:" alone is false, "C:/tmp" and "C:\\x" are true; a
        // POSIX path like "/run" fails at the second character.
        return p.length > 2 && p[1] == ':' && (p[2] == '\\' || p[2] == '/')
    }

    /** Non-interactive remote status argv (batch SSH). A status key, when
     *  given, is used alone and the read-only control socket is chosen. */
    fun statusSsh(
        s: Server,
        runtimeDir: String,
        statusKey: String?,
        remote: String,
    ): List<String> {
        // IdentityAgent=none and IdentitiesOnly keep ssh from offering agent or default keys, so
        // only the status key is tried.
        val keyArgs = if (statusKey == null) {
            emptyList()
        } else {
            listOf("-o", "IdentitiesOnly=yes", "-o", "IdentityAgent=none",
                "-i", statusKey)
        }
        // The read-only socket is chosen exactly when a status key is given, keeping
        // key-restricted logins on a master separate from normal ones. The remote command comes
        // last because ssh treats everything after the target as the command.
        return listOf("ssh") + quietOptions(runtimeDir, statusKey != null) + keyArgs +
            sshTargetArgs(s) + remote
    }

    /** Close the control master on the given socket for this target. */
    fun closeMaster(s: Server, runtimeDir: String, readOnly: Boolean): List<String> {
        val path = controlPath(runtimeDir, readOnly)
        // -O exit talks to the master on that socket; the target args must match the ones the
        // master was opened with, since %C is derived from the target.
        return listOf("ssh", "-o", "ControlPath=" + path, "-O", "exit") +
            sshTargetArgs(s)
    }

    /** `ssh -G [alias|target]` - resolved client config. */
    fun sshConfigDump(s: Server): List<String> {
        // ssh -G prints the client configuration that would apply to this target and does not
        // connect.
        return listOf("ssh", "-G") + sshTargetArgs(s)
    }

    /** Interactive unlock: alias wins; else inline host; blank = none. */
    fun unlock(s: Server, knownHostsFile: String): List<String>? {
        // No unlock block, or neither alias nor host set, gives null so callers can hide the
        // action.
        val u = s.unlock ?: return null
        val alias = u.alias?.takeIf { it.isNotBlank() }
        // An alias alone is passed; port, user, key and host-key file then come from the ssh
        // config block.
        if (alias != null) return listOf("ssh", alias)
        val host = u.host?.takeIf { it.isNotBlank() } ?: return null
        // -t forces a terminal for the interactive session, and known hosts are checked against
        // the given file rather than the user's default one.
        val args = mutableListOf("ssh", "-t", "-p", u.port.toString(),
            "-o", "UserKnownHostsFile=" + knownHostsFile)
        val key = s.keyPath?.takeIf { it.isNotBlank() }
        if (key != null) {
            args.add("-o")
            args.add("IdentitiesOnly=yes")
            args.add("-i")
            args.add(key)
        }
        args.add(u.user + "@" + host)
        return args
    }

    /**
     * Verifying unlock login: ALWAYS strict host-key verification against
     * `knownHostsFile`, batch mode, password auth off, no multiplexing and
     * no terminal. The default command is cryptroot-unlock.
     */
    fun unlockLogin(s: Server, knownHostsFile: String, command: String = "cryptroot-unlock"): List<String>? {
        val u = s.unlock ?: return null
        val target = mutableListOf<String>()
        val alias = u.alias?.takeIf { it.isNotBlank() }
        // An alias target relies on its config block for port and key, as in unlock.
        if (alias != null) {
            target.add(alias)
        } else {
            val host = u.host?.takeIf { it.isNotBlank() } ?: return null
            target.add("-p")
            target.add(u.port.toString())
            val key = s.keyPath?.takeIf { it.isNotBlank() }
            if (key != null) {
                target.add("-o")
                target.add("IdentitiesOnly=yes")
                target.add("-i")
                target.add(key)
            }
            target.add(u.user + "@" + host)
        }
        // ControlMaster=no with ControlPath=none keeps this login off any shared master, and
        // StrictHostKeyChecking=yes refuses a host missing from knownHostsFile rather than adding
        // it. The command is the final argument.
        return listOf("ssh",
            "-T",
            "-o", "BatchMode=yes", "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0", "-o", "ConnectTimeout=10",
            "-o", "RequestTTY=no", "-o", "StrictHostKeyChecking=yes",
            "-o", "UserKnownHostsFile=" + knownHostsFile,
            "-o", "ControlMaster=no", "-o", "ControlPath=none",
            "-o", "ClearAllForwardings=yes", "-o", "ForwardAgent=no",
            "-o", "ForwardX11=no") + target + command
    }

    /**
     * `unlockLogin` with a freshly generated key: strict host-key checking
     * against `knownHostsFile`, and `IdentityAgent=<sock>` + an explicit
     * `IdentityFile=<pub>` + `IdentitiesOnly=yes` so only that key is
     * offered. The target comes from `unlockTarget`.
     */
    fun unlockLoginNewKey(
        s: Server,
        hosts: List<SshHost>,
        knownHostsFile: String,
        sock: String,
        pub: String,
        command: String = "cryptroot-unlock",
    ): List<String>? {
        val u = s.unlock ?: return null
        // unlockTarget returns null when an unlock alias does not resolve, so an unknown alias
        // yields no argv rather than a guessed host.
        val target = unlockTarget(s, hosts) ?: return null
        // ~/.ssh/config is never consulted (`-F /dev/null`), so the login
        // user is the matching `Host <alias>` block's `User` for an alias,
        // else `unlock.user`, else root.
        val alias = u.alias?.takeIf { it.isNotBlank() }
        val rawuser: String? = if (alias != null) {
            // Example: alias "box" with a "Host box" block whose User is "admin" logs in as admin;
            // with no User there, unlock.user is used, and blank ends up as root.
            hosts.firstOrNull { it.names.contains(alias) }?.user
                ?: u.user
        } else {
            u.user
        }
        val user = rawuser?.takeIf { it.isNotBlank() } ?: "root"
        // The contacted host is the resolved address, not the alias, because -F /dev/null means
        // ssh could not look the alias up itself; the port is likewise passed explicitly.
        return listOf("ssh", "-F", "/dev/null",
            "-T",
            "-o", "BatchMode=yes",
            "-o", "PasswordAuthentication=no",
            "-o", "KbdInteractiveAuthentication=no",
            "-o", "NumberOfPasswordPrompts=0",
            "-o", "ConnectTimeout=10",
            "-o", "RequestTTY=no",
            "-o", "StrictHostKeyChecking=yes",
            "-o", "UserKnownHostsFile=" + knownHostsFile,
            "-o", "ControlMaster=no",
            "-o", "ControlPath=none",
            "-o", "ClearAllForwardings=yes",
            "-o", "ForwardAgent=no",
            "-o", "ForwardX11=no",
            "-o", "IdentityAgent=" + sock,
            "-o", "IdentityFile=" + pub,
            "-o", "IdentitiesOnly=yes",
            "-p", target.second.toString(),
            user + "@" + target.first,
            command)
    }

    /** Scan a host's SSH host keys. */
    fun keyScan(host: String, port: Int): List<String> {
        // -T 8 gives up after eight seconds; all three key types are requested so the result
        // covers whichever the host offers.
        return listOf("ssh-keyscan", "-T", "8", "-p", port.toString(),
            "-t", "ed25519,ecdsa,rsa", host)
    }

    /** Power-control remote command: `systemctl <action>` as root, or
     *  through non-interactive `sudo -n` otherwise. */
    fun power(action: String): String {
        // The action is spliced into the line unquoted; sudo -n fails instead of prompting when a
        // password would be needed.
        return "if [ \"\$(id -u)\" = 0 ]; then systemctl " + action +
            "; else sudo -n systemctl " + action + "; fi"
    }

    /**
     * Upgrade the SYSTEM packages (apt-get update + upgrade), as root or
     * through sudo, then print the exit code.
     */
    fun aptUpgrade(): String {
        // `sudo sh -c '...'` so the `&&` actually applies under sudo;
        // the exit code then stays on screen for a self-check.
        return "if [ \"\$(id -u)\" = 0 ]; then " + APT +
            "; else sudo sh -c '" + APT + "'; fi" +
            "; rc=\$?; echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc"
    }

    /** The SYSTEM update for an already-root shell: `&&`-chained, exit
     *  code visible, no sudo layer. */
    fun aptUpgradeRoot(): String {
        // Same chain as APT but no sudo branch, for a shell that is already root.
        return "apt-get update && DEBIAN_FRONTEND=noninteractive apt-get -y upgrade; rc=\$?; echo; echo \"Finished (exit code \$rc).\"; exit \$rc"
    }

    /**
     * Run `zalvotix cleanup run` as the install user, with sudo never
     * prompting for a password.
     */
    fun lpSystemUpdate(): String {
        // One step with non-prompting sudo, so the output is an "== cleanup run" header, the run
        // and a final exit-code line.
        return zalvotixSteps(listOf(listOf("cleanup", "run")), true)
    }

    /**
     * Run `zalvotix update apply` as the CHECK_USER read from the
     * installed `zalvotix` script (via runuser, or sudo runuser when not
     * root) when it differs from the login, with a one hour timeout. The
     * exit code is printed at the end.
     */
    fun zalvotixUpdate(): String {
        // PATH is set explicitly so command -v finds the script under sbin directories even in a
        // minimal non-login shell.
        val body = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix update apply; " +
            "else sudo runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix update apply; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix update apply; fi"
        // The body holds only double quotes, so it survives inside the single-quoted sh -c
        // argument; rc is the status of the last if, i.e. of the update run.
        return "sh -c '" + body + "; rc=\$?; echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc'"
    }

    /**
     * The LibreVault registration tool, run as CHECK_USER with a 90 second
     * timeout and non-interactive sudo.
     */
    fun librevaultRegister(): String {
        val body = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool librevault register_librevault; " +
            "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool librevault register_librevault; fi; " +
            "else LP_NO_BANNER=1 timeout 90 zalvotix app tool librevault register_librevault; fi"
        // No exit-code trailer here, so the shell's status is that of the tool run or of the
        // not-installed exit 1.
        return "sh -c '" + body + "'"
    }

    /** Show Stalwart's DNS records, run as CHECK_USER with a 90 second
     *  timeout and non-interactive sudo. */
    fun stalwartShowDns(): String {
        val body = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; " +
            "else sudo -n runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; fi; " +
            "else LP_NO_BANNER=1 timeout 90 zalvotix app tool stalwart show_dns; fi"
        // Same shape as librevaultRegister, with only the tool words differing.
        return "sh -c '" + body + "'"
    }

    /**
     * Run `zalvotix app <verb> <app> [--anyway]` as CHECK_USER, the same
     * way as zalvotixUpdate. The verb must be letters only, the app a
     * plain name, and the only extra option allowed is `--anyway`.
     * `noPrompt` makes sudo non-interactive.
     */
    fun zalvotixApp(
        verb: String,
        app: String,
        noPrompt: Boolean = false,
        extra: String? = null,
    ): String {
        // Checked before splicing because verb and app go into the shell line unquoted.
        require(verb.all { it.isLetter() }) { "not a plain name" }
        require(app.all { it.isLetterOrDigit() || it == '-' || it == '_' }) { "not a plain name" }
        require(extra == null || extra == "--anyway") { "not a known option" }
        // The option, when present, is appended to every zalvotix call.
        val suffix = if (extra != null) " $extra" else ""
        val body = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$suffix; " +
            "else " + (if (noPrompt) "sudo -n" else "sudo") +
            " runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$suffix; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix app $verb $app$suffix; fi"
        // rc=$? after the outer if gives the status of whichever branch ran.
        return "sh -c '" + body + "; rc=\$?; echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc'"
    }

    /**
     * Run an ordered sequence of `zalvotix` calls as CHECK_USER in one
     * shell. Each step prints a `== <argv>` header before it runs; the first
     * failing step stops the sequence with its exit code. `noPrompt` makes
     * sudo non-interactive.
     */
    fun zalvotixSteps(steps: List<List<String>>, noPrompt: Boolean = false): String {
        // Chosen once and reused inside the run function below.
        val sudo = if (noPrompt) "sudo -n" else "sudo"
        // Plain tokens only: the words are joined into the shell line unquoted.
        require(steps.isNotEmpty() && steps.all { s ->
            s.isNotEmpty() && s.all { w -> LpCli.plain(w) }
        }) { "not plain words" }
        // `run` switches to CHECK_USER when it differs from the login.
        val body = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "lp=\$(command -v zalvotix) || { echo \"ZalvoTix is not installed here.\"; exit 1; }; " +
            "mgr=\$(sed -n \"s/^CHECK_USER=\\\"\\([^\\\"]*\\)\\\".*/\\1/p\" \"\$lp\" | head -1); " +
            "run() { if [ -n \"\$mgr\" ] && [ \"\$mgr\" != \"\$(id -un)\" ]; then " +
            "if [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; " +
            "else $sudo runuser -u \"\$mgr\" -- env LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; fi; " +
            "else LP_NO_BANNER=1 timeout 3600 zalvotix \"\$@\"; fi; }; " +
            // A non-zero step stops the sequence with its exit code.
            steps.joinToString(" ") { argv ->
                "echo \"== " + argv.joinToString(" ") + "\"; run " + argv.joinToString(" ") + "; rc=\$?; " +
                    "[ \$rc -eq 0 ] || { echo; echo \"Finished (exit code \$rc). You can close this tab.\"; exit \$rc; };"
                }
        // Each step string ends in ';', and the steps are joined with spaces, so the success
        // trailer follows the last step directly. Example: [["cleanup","run"],["update","check"]]
        // prints "== cleanup run", runs it, stops with its code if non-zero, then does the same
        // for "update check" before printing exit code 0.
        return "sh -c '" + body + " echo; " +
            "echo \"Finished (exit code 0). You can close this tab.\"; exit 0'"
    }

    /** Run a remote command over SSH with a terminal (`-t`). */
    fun sshRun(s: Server, remote: String): List<String> {
        // The remote command is one argument after the target; -t forces a terminal even though a
        // command is given.
        return listOf("ssh", "-t") + sshTargetArgs(s) + remote
    }

    /**
     * The resolved connection `host:port` for a saved SSH target: the
     * alias when it resolves in the supplied `~/.ssh/config` list,
     * else the inventory host/port. Blank = no connect target.
     */
    fun sshTarget(s: Server, hosts: List<SshHost>): Pair<String, Int>? {
        val alias = s.sshAlias?.takeIf { it.isNotBlank() }
        if (alias != null) {
            // Unlike unlockTarget, an alias that does not resolve falls back to the inventory host
            // and port.
            val h = SshConfig.resolve(hosts, alias)
            if (h != null) return h.address to h.sshPort
        }
        val host = sshHostForCall(s).takeIf { it.isNotBlank() } ?: return null
        return host to s.sshPort
    }

    /**
     * The resolved `host:port` the unlock transport contacts: the unlock
     * alias when set (null if it does not resolve in the supplied config
     * list), else the inline host, else null.
     */
    fun unlockTarget(s: Server, hosts: List<SshHost>): Pair<String, Int>? {
        val u = s.unlock ?: return null
        val alias = u.alias?.takeIf { it.isNotBlank() }
        if (alias != null) {
            // An unresolved unlock alias gives null, with no fallback to the inline host.
            val h = SshConfig.resolve(hosts, alias) ?: return null
            return h.address to h.sshPort
        }
        val host = u.host?.takeIf { it.isNotBlank() } ?: return null
        return host to u.port
    }

    /**
     * Derive a provider control-panel URL from the saved provider facts:
     * an OVH `serviceName` yields the OVH console; an AlphaVPS / "other"
     * provider uses its explicit client-area URL; the remaining providers
     * have a fixed panel. Null when nothing is recorded.
     */
    fun providerPanel(s: Server): String? = when (s.provider.type) {
        // A blank or missing service name gives null, not a generic console link.
        ProviderType.OVH -> s.provider.serviceName?.takeIf { it.isNotBlank() }?.let { Ovh.panelUrl(it) }
        ProviderType.ALPHAVPS, ProviderType.OTHER ->
            s.provider.clientAreaUrl?.takeIf { it.isNotBlank() }
        ProviderType.CONTABO -> "https://my.contabo.com/"
        ProviderType.NJALLA -> "https://njal.la/servers/"
        ProviderType.HETZNER -> "https://console.hetzner.cloud/"
        ProviderType.UPCLOUD -> "https://hub.upcloud.com/"
        ProviderType.NONE -> null
    }

    /** The provider's display name ("OVH", "AlphaVPS"…), null for none. */
    fun providerName(s: Server): String? = when (s.provider.type) {
        ProviderType.OVH -> "OVH"
        ProviderType.ALPHAVPS -> "AlphaVPS"
        ProviderType.OTHER -> "Other provider"
        ProviderType.CONTABO -> "Contabo"
        ProviderType.NJALLA -> "Njalla"
        ProviderType.HETZNER -> "Hetzner"
        ProviderType.UPCLOUD -> "UpCloud"
        ProviderType.NONE -> null
    }

    /**
     * Private (10/8, 172.16/12, 192.168/16), loopback (127/8) or CGNAT
     * (100.64/10) IPv4 address? A host that is not four numbers counts as
     * private only when it is `localhost` or ends in `.internal` / `.local`.
     */
    fun isPrivateAddress(host: String): Boolean {
        // Non-numeric parts are dropped, so only a host made of exactly four numeric parts is
        // treated as an IPv4 address; "fd00::1" yields no parts and takes the hostname check.
        val p = host.split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4 || host.count { it == '.' } != 3) return host == "localhost" || host.endsWith(".internal") || host.endsWith(".local")
        val (a, b) = p
        return a == 10 || a == 127 || (a == 192 && b == 168) || (a == 172 && b in 16..31) || (a == 100 && b in 64..127)
    }
}
