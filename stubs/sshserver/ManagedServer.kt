// Stand-in for a managed Linux server that the admin app reaches over SSH (see README, "The managed
// server's stand-in (SSH)"). An SSH server (Apache MINA SSHD) on 127.0.0.1 lets one user in, with its
// password or with a key in its ~/.ssh/authorized_keys, and runs each command it is sent in a plain
// bash, as an unprivileged account, in a scratch home under the stand-in's own folder. The product's
// server tools are not on it, and the account has no sudo and no way to gain root: commands that need
// them fail as on a machine without them, unless it is started with its tools: then a stand-in of the product's own
// `zalvotix` (the script beside this file) answers its disk commands.
//   mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.sshserver.ManagedServerKt -Dexec.args="2222 admin secret [tools]"
package stubs.sshserver

import com.sun.security.auth.module.UnixSystem
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.PublicKey
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry
import org.apache.sshd.common.config.keys.PublicKeyEntry
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.auth.password.PasswordAuthenticator
import org.apache.sshd.server.auth.pubkey.PublickeyAuthenticator
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.server.command.CommandFactory
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider

/**
 * The server: [user] signs in with [password] or a key in `~/.ssh/authorized_keys`, on 127.0.0.1:[port]
 * (0 picks a free one). [folder] is the stand-in's own: its host key (made on first start), the
 * account's name files and the account's [home]. With [tools], the `zalvotix` script beside this file is
 * installed on it (in the folder's `tools`, which its commands see as /usr/local/sbin).
 */
class ManagedServer(port: Int, val user: String, private val password: String, val folder: File, tools: Boolean = false) : AutoCloseable {
    val home = File(folder, "home")
    private val account = Account(folder, home, user, if (tools) tools(folder) else null)
    private val sshd = SshServer.setUpDefaultServer().apply {
        host = "127.0.0.1"
        this.port = port
        keyPairProvider = SimpleGeneratorHostKeyProvider(File(folder, "host-key").toPath())
        passwordAuthenticator = PasswordAuthenticator { u, pw, _ -> u == user && pw == password }
        publickeyAuthenticator = PublickeyAuthenticator { u, key, _ -> u == user && authorized(key) }
        commandFactory = CommandFactory { _, command -> Shell(command, account) }
    }
    val port: Int get() = sshd.port

    init {
        sshd.start()
        // The host key is made now, on the first start, and kept for the next.
        sshd.keyPairProvider.loadKeys(null)
        Files.setPosixFilePermissions(File(folder, "host-key").toPath(), PosixFilePermissions.fromString("rw-------"))
    }

    /** Whether [key] is listed in the user's authorized_keys, as it stands at this login. */
    private fun authorized(key: PublicKey): Boolean {
        val file = File(home, ".ssh/authorized_keys")
        if (!file.isFile) return false
        val offered = PublicKeyEntry.toString(key)
        return file.readLines().any { line ->
            val e = runCatching { AuthorizedKeyEntry.parseAuthorizedKeyEntry(line) }.getOrNull() ?: return@any false
            "${e.keyType} ${Base64.getEncoder().encodeToString(e.keyData)}" == offered
        }
    }

    /**
     * The data disk made [bytes] bigger, as a hosting company's resize makes it: the space waits unused until the tool
     * grows into it. With [password] the disk is encrypted, and a grow takes that password.
     */
    fun newDiskSpace(bytes: Long, password: String? = null) {
        val dir = File(home, ".zalvotix").apply { mkdirs() }
        val disk = File(dir, "disk").apply { writeText("unused=$bytes\n" + (password?.let { "password=$it\n" } ?: "")) }
        for (f in listOf(dir, disk)) for (id in listOf("uid", "gid")) {
            Files.setAttribute(f.toPath(), "unix:$id", Files.getAttribute(home.toPath(), "unix:$id"))
        }
    }

    override fun close() = sshd.stop(true)
}

/** The folder the product's tool is installed in: a copy of the script beside this file, which any account may run. */
private fun tools(folder: File): File = File(folder, "tools").also { dir ->
    val tool = File("stubs/sshserver/zalvotix").copyTo(File(dir, "zalvotix"), overwrite = true)
    listOf(dir, tool).forEach { Files.setPosixFilePermissions(it.toPath(), PosixFilePermissions.fromString("rwxr-xr-x")) }
}

/**
 * The account commands run as. Run as root, the stand-in gives them a uid that no account of this
 * machine has, no groups, no capabilities and no way to gain any (setpriv's no_new_privs: sudo and
 * other setuid programs can't raise it); otherwise they run as the stand-in's own user, likewise
 * without new privileges. nss_wrapper's passwd and group files give the account its name and [home],
 * as a real server's /etc/passwd would. PATH has no sbin: `reboot` or `shutdown` aren't found.
 */
private class Account(folder: File, private val home: File, private val user: String, tools: File?) {
    private val me = UnixSystem()
    private val root = me.uid == 0L
    private val uid: Long = if (root) freeId() else me.uid
    private val gid: Long = if (root) uid else me.gid
    private val nss = listOf("/usr/lib", "/usr/lib64", "/lib").map(::File)
        .flatMap { d -> d.walk().maxDepth(2).filter { it.name == "libnss_wrapper.so" }.toList() }.firstOrNull()
        ?: error("nss_wrapper is missing: apt-get install libnss-wrapper")
    private val passwd = File(folder, "passwd")
    private val group = File(folder, "group")
    /**
     * With [tools], each command starts in a mount namespace of its own, where that folder is bound at /usr/local/sbin
     * (first on a server's PATH): only that command sees it, this machine's mounts stay as they are. Unprivileged, a user
     * namespace gives the bind its right, and a second one gives the account back its own uid.
     */
    private val mount: List<String> = tools?.let { t ->
        val bind = "mount --bind \"\$0\" /usr/local/sbin && exec " + (if (root) "" else "/usr/bin/unshare --map-user=$uid --map-group=$gid -- ")
        listOf("/usr/bin/unshare") + (if (root) emptyList() else listOf("--map-root-user")) +
            listOf("--mount", "--", "/bin/sh", "-c", bind + "\"\$@\"", t.absolutePath)
    } ?: emptyList()

    init {
        folder.mkdirs()
        // The account passes through the folder to its home and name files, and reads nothing else there.
        Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString("rwx--x--x"))
        home.mkdirs()
        if (root) {
            Files.setAttribute(home.toPath(), "unix:uid", uid.toInt())
            Files.setAttribute(home.toPath(), "unix:gid", gid.toInt())
        }
        passwd.writeText("$user:x:$uid:$gid:$user:${home.absolutePath}:/bin/bash\n")
        group.writeText("$user:x:$gid:\n")
        listOf(passwd, group).forEach { Files.setPosixFilePermissions(it.toPath(), PosixFilePermissions.fromString("rw-r--r--")) }
    }

    /** Starts bash -c [command] as the account, in its home; [term] is the terminal type a pty asked for. */
    fun start(command: String, term: String?): Process {
        val drop = if (root) listOf("--reuid=$uid", "--regid=$gid", "--clear-groups", "--inh-caps=-all", "--bounding-set=-all")
            else emptyList()
        val pb = ProcessBuilder(mount + listOf("/usr/bin/setpriv") + drop + listOf("--no-new-privs", "--", "/bin/bash", "-c", command))
            .directory(home)
        pb.environment().apply {
            clear()
            put("HOME", home.absolutePath); put("USER", user); put("LOGNAME", user); put("SHELL", "/bin/bash")
            put("PATH", "/usr/local/bin:/usr/bin:/bin"); put("LANG", "C.UTF-8"); put("TMPDIR", home.absolutePath)
            put("LD_PRELOAD", nss.absolutePath); put("NSS_WRAPPER_PASSWD", passwd.absolutePath); put("NSS_WRAPPER_GROUP", group.absolutePath)
            term?.let { put("TERM", it) }
        }
        return pb.start()
    }

    /** A uid (and gid) in the users' range that no account or group of this machine has. */
    private fun freeId(): Long {
        val taken = listOf("/etc/passwd", "/etc/group").flatMap { f ->
            File(f).readLines().mapNotNull { it.split(':').getOrNull(2)?.toLongOrNull() }
        }.toSet()
        return (59999L downTo 1000L).first { it !in taken }
    }
}

/** One command: its streams joined to the channel's, its exit code reported as the exit status. */
private class Shell(private val command: String, private val account: Account) : Command {
    private lateinit var input: InputStream
    private lateinit var out: OutputStream
    private lateinit var err: OutputStream
    private lateinit var exit: ExitCallback
    @Volatile private var process: Process? = null

    override fun setInputStream(i: InputStream) { input = i }
    override fun setOutputStream(o: OutputStream) { out = o }
    override fun setErrorStream(e: OutputStream) { err = e }
    override fun setExitCallback(c: ExitCallback) { exit = c }

    override fun start(channel: ChannelSession, env: Environment) {
        val p = account.start(command, env.env["TERM"])
        process = p
        val ended = CountDownLatch(1)
        thread(isDaemon = true) { feed(p, ended) }
        val pumps = listOf(p.inputStream to out, p.errorStream to err).map { (from, to) -> thread(isDaemon = true) { copy(from, to) } }
        thread(isDaemon = true) {
            val code = p.waitFor()
            pumps.forEach { it.join(2_000) }
            // What the client is still sending is read to its end (a second at most) before the
            // exit goes out, so a client that writes just after starting a command that ends at once
            // (a missing tool) is answered with the command's words rather than a closed channel.
            ended.await(1, TimeUnit.SECONDS)
            exit.onExit(code)
        }
    }

    /** The channel's input goes to the command until the client ends it; input past the command's end is dropped. */
    private fun feed(p: Process, ended: CountDownLatch) {
        val buf = ByteArray(8192)
        var to: OutputStream? = p.outputStream
        try {
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                try { to?.apply { write(buf, 0, n); flush() } } catch (_: Exception) { to = null }
            }
        } catch (_: Exception) {
        } finally {
            runCatching { p.outputStream.close() }
            ended.countDown()
        }
    }

    private fun copy(from: InputStream, to: OutputStream) {
        val buf = ByteArray(8192)
        runCatching {
            while (true) {
                val n = from.read(buf)
                if (n < 0) break
                to.write(buf, 0, n)
                to.flush()
            }
        }
    }

    /** The channel closed (the client hung up or timed out): the command and what it started end. */
    override fun destroy(channel: ChannelSession) {
        process?.let { p -> p.descendants().forEach { it.destroyForcibly() }; p.destroyForcibly() }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 2222
    val user = args.getOrNull(1) ?: "admin"
    val password = args.getOrNull(2) ?: error("usage: <port> <user> <password>")
    val s = ManagedServer(port, user, password, File("target/sshserver-$port").absoluteFile, args.getOrNull(3) == "tools")
    println("managed server's stand-in: ssh -p ${s.port} $user@127.0.0.1 (home ${s.home})")
    Thread.currentThread().join()
}
