package org.zalvotix.admin.status

/**
 * Builds the `authorized_keys` line for the read-only status key and the
 * shell scripts that install or remove it together with the status script.
 */
object ReadOnlyKey {
    const val SCRIPT_PATH = "/usr/local/lib/libreadmin/status.sh"
    const val SCRIPT_DIR = "/usr/local/lib/libreadmin"
    const val OK_WORD = "LIBREADMIN_OK"
    const val MARKER = "libreadmin-status"
    private const val HEREDOC = "LIBREADMIN_SCRIPT_END"

    private val PUB = Regex("")

    /**
     * The single authorized_keys line for a read-only key: restricted and
     * forced to run the status script, tagged with [MARKER].
     */
    fun line(pub: String): String {
        val norm = pub.trim()
        require(!norm.contains('\n') && PUB.matches(norm)) { "That is not an ed25519 public key." }
        val (t, b) = norm.split(*charArrayOf())
        return """restrict,command="$SCRIPT_PATH" $t $b $MARKER"""
    }

    /** ours = carries our marker and forces OUR script */
    fun isOurs(line: String): Boolean {
        val l = line.trimEnd()
        return l.endsWith(" $MARKER") && l.contains("""command="$SCRIPT_PATH"""")
    }

    /**
     * Shell script that installs [statusScript] at [SCRIPT_PATH] and adds the
     * key to the `authorized_keys` of [forUser] (or of the current user when
     * none is given). Prints [OK_WORD] on success.
     */
    fun installScript(pub: String, statusScript: String, forUser: String? = null): String {
        require(!statusScript.contains(HEREDOC)) { "bad script" }
        val aline = line(pub)
        val target = userBlock(forUser)
        return """
set -e
umask 022
SUDO=; [ "$(id -u)" = 0 ] || SUDO="sudo -n"
${'$'}SUDO mkdir -p $SCRIPT_DIR
${'$'}SUDO tee $SCRIPT_PATH >/dev/null <<'$HEREDOC'
${statusScript.trimEnd()}
$HEREDOC
${'$'}SUDO chown root:root $SCRIPT_PATH $SCRIPT_DIR
${'$'}SUDO chmod 755 $SCRIPT_PATH $SCRIPT_DIR
$target
ak="${'$'}HOME/.ssh/authorized_keys"
mkdir -p "${'$'}HOME/.ssh"; chmod 700 "${'$'}HOME/.ssh"
touch "${'$'}ak"; chmod 600 "${'$'}ak"
grep -vF ' $MARKER' "${'$'}ak" > "${'$'}ak.libreadmin" || true
printf '%s\n' '$aline' >> "${'$'}ak.libreadmin"
cat "${'$'}ak.libreadmin" > "${'$'}ak"; rm -f "${'$'}ak.libreadmin"
[ -n "${'$'}OWNER" ] && chown -R "${'$'}OWNER:" "${'$'}HOME/.ssh"
echo $OK_WORD
""".trimStart()
    }

    /**
     * Shell lines that, when running as root, point HOME at [forUser]'s home
     * (looked up via `getent passwd`) and set OWNER for the chown that
     * follows. Only "OWNER=" when the user is missing, root or not valid.
     */
    private fun userBlock(forUser: String?): String {
        if (forUser == null || forUser == "root" || !USER.matches(forUser)) return "OWNER="
        return "OWNER=" +
            "\nif [ \"${'$'}(id -u)\" = 0 ]; then H=${'$'}(getent passwd $forUser | cut -d: -f6); " +
            "if [ -n \"${'$'}H\" ]; then HOME=\"${'$'}H\"; OWNER=$forUser; fi; fi"
    }

    private val USER = Regex("")

    /**
     * Removes only OUR key lines (by marker) and the script itself when no
     * key forcing it is left. Foreign keys untouched.
     */
    fun removeScript(forUser: String? = null): String = """
set -e
SUDO=; [ "$(id -u)" = 0 ] || SUDO="sudo -n"
${userBlock(forUser)}
ak="${'$'}HOME/.ssh/authorized_keys"
if [ -f "${'$'}ak" ]; then
    grep -vF ' $MARKER' "${'$'}ak" > "${'$'}ak.libreadmin" || true
    cat "${'$'}ak.libreadmin" > "${'$'}ak"; rm -f "${'$'}ak.libreadmin"
fi
if ! grep -rqsF 'command="$SCRIPT_PATH"' /root/.ssh/authorized_keys /home/*/.ssh/authorized_keys 2>/dev/null; then
    ${'$'}SUDO rm -f $SCRIPT_PATH; ${'$'}SUDO rmdir $SCRIPT_DIR 2>/dev/null || true
fi
echo $OK_WORD
""".trimStart()
}
