package org.zalvotix.admin.platform

import java.io.File
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.PublicKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import java.util.concurrent.TimeUnit
import javax.net.SocketFactory
import kotlin.jvm.internal.Ref
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.connection.channel.direct.Session
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import net.schmizz.sshj.userauth.keyprovider.KeyProvider
import net.schmizz.sshj.userauth.method.AuthKeyboardInteractive
import net.schmizz.sshj.userauth.method.AuthPassword
import net.schmizz.sshj.userauth.method.PasswordResponseProvider
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.ui.LogSession

/**
 * [SshAccess] in process, over sshj: the phone has no `ssh` program and no agent. This device's
 * own key and the read-only status key live in [secrets]; known_hosts files live in [dir];
 * [socketFactory] gives the sockets that go around a VPN, or null for ordinary ones.
 *
 * Each call opens its own connection and closes it when done. Failures come back as the
 * exit code and stderr text that `ssh` itself would give, so callers classify them alike.
 */
class SshjSsh(
    private val dir: File,
    private val secrets: SecretStore,
    private val crypto: Crypto,
    private val socketFactory: () -> SocketFactory? = { null },
) : SshAccess {

    init {
        SshProviders.ensure()
    }

    /** Where a call goes: address, port, login name, and the known_hosts file that vouches for it. */
    private class Target(val host: String, val port: Int, val user: String, val known: File, val pinned: List<String>)

    private fun target(to: SshTo): Target? = when (to) {
        is SshTo.OfServer -> when (to.at) {
            SshAt.MAIN -> to.server.route.ifBlank { to.server.host }.takeIf { it.isNotBlank() }?.let {
                Target(it, to.server.sshPort, to.server.sshUser, File(knownHostsPath(SshAt.MAIN)), to.server.hostKeys)
            }
            SshAt.UNLOCK -> to.server.unlock?.let { u ->
                u.host?.takeIf { it.isNotBlank() }?.let {
                    Target(it, u.port, u.user, File(knownHostsPath(SshAt.UNLOCK)), emptyList())
                }
            }
        }
        is SshTo.Address -> Target(to.host, to.port, to.user, File(to.knownHostsFile), emptyList())
    }

    // — keys —

    private fun keyPair(pem: String, pub: String, create: Boolean, comment: String): String? {
        secrets.get(pub)?.let { return it }
        if (!create) return null
        val k = SshKeys.generate(crypto, comment)
        secrets.put(pem, k.privatePem)
        secrets.put(pub, k.publicLine)
        return k.publicLine
    }

    override val hasDeviceKey: Boolean get() = true

    override fun deviceKey(create: Boolean): String? = keyPair(DEVICE_PEM, DEVICE_PUB, create, "zalvotix-phone")

    /** Drops this device's key and makes a new one. */
    override fun resetDeviceKey(): String? {
        secrets.delete(DEVICE_PEM)
        secrets.delete(DEVICE_PUB)
        return deviceKey(true)
    }

    override fun readOnlyKey(create: Boolean): String? = keyPair(STATUS_PEM, STATUS_PUB, create, "libreadmin-status")

    /** The private key that proves [who], as PEM text; null when this device holds none. */
    private fun pemFor(who: SshWho): String? = when (who) {
        is SshWho.Pem -> who.pem
        SshWho.ReadOnly -> secrets.get(STATUS_PEM)
        SshWho.Login, SshWho.ManagedAlone -> secrets.get(DEVICE_PEM)
        is SshWho.Key -> {
            val own = secrets.get(DEVICE_PUB)
            if (own != null && sameKey(own, who.pub)) secrets.get(DEVICE_PEM)
            else who.pubFile?.let { File(it.removeSuffix(".pub")) }?.takeIf { it.isFile }?.readText()
        }
        is SshWho.Password -> null
    }

    private fun sameKey(a: String, b: String): Boolean = a.trim().split(WS).take(2) == b.trim().split(WS).take(2)

    override fun offeredKeys(): List<OfferedKey> =
        listOfNotNull(secrets.get(DEVICE_PUB)?.let { OfferedKey("This phone's key", it.trim(), null, false) })

    override val canDrive: Boolean get() = true

    override fun ready(): SignIn = SignIn.OK

    override fun signIn(s: Server, readOnly: Boolean): SignIn {
        val pem = if (readOnly) secrets.get(STATUS_PEM) else deviceKey(true)?.let { secrets.get(DEVICE_PEM) }
        return if (pem != null) SignIn.OK else SignIn.KEY_LOCKED
    }

    // — known hosts —

    override fun knownHostsPath(at: SshAt): String = when (at) {
        SshAt.MAIN -> File(dir, "known_hosts").path
        SshAt.UNLOCK -> File(dir, "known_hosts_unlock").path
    }

    private fun spec(host: String, port: Int) = if (port == 22) host else "[$host]:$port"

    /** The "type base64" keys [file] records for [host] and [port]. */
    private fun knownKeys(file: File, host: String, port: Int): List<String> {
        val name = spec(host, port)
        val text = if (file.isFile) file.readText() else return emptyList()
        return text.lineSequence().map { it.trim().split(WS) }
            .filter { f -> f.size >= 3 && f[0].split(',').any { it.equals(name, ignoreCase = true) } }
            .map { "${it[1]} ${it[2]}" }.toList()
    }

    @Synchronized
    private fun remember(file: File, host: String, port: Int, keys: List<String>) {
        val had = knownKeys(file, host, port)
        val add = keys.map { it.trim().split(WS).take(2).joinToString(" ") }.filter { it !in had }.distinct()
        if (add.isEmpty()) return
        file.parentFile?.mkdirs()
        file.appendText(add.joinToString("") { "${spec(host, port)} $it\n" })
    }

    override fun trustHostKeys(host: String, port: Int, lines: List<String>) =
        remember(File(knownHostsPath(SshAt.MAIN)), host, port, lines)

    @Synchronized
    override fun forgetHost(host: String, port: Int): String? {
        val file = File(knownHostsPath(SshAt.MAIN))
        if (!file.isFile) return null
        val name = spec(host, port)
        return try {
            val kept = file.readLines().filterNot { l ->
                l.trim().split(WS).firstOrNull()?.split(',')?.any { it.equals(name, ignoreCase = true) } == true
            }
            file.writeText(kept.joinToString("") { "$it\n" })
            null
        } catch (e: Exception) {
            e.message ?: "known_hosts could not be changed."
        }
    }

    /** Checks the host's key against [t]'s pinned and recorded keys. With none, a first key is
     *  recorded when [acceptNew], else refused. [failed] and [changed] tell what went wrong. */
    private inner class HostCheck(private val t: Target, private val acceptNew: Boolean) : HostKeyVerifier {
        @Volatile var failed = false
        @Volatile var changed = false
        private val known = (t.pinned.map { it.trim().split(WS).take(2).joinToString(" ") } +
            knownKeys(t.known, t.host, t.port)).distinct()

        override fun verify(hostname: String, port: Int, key: PublicKey): Boolean {
            val line = keyLine(key)
            if (known.isEmpty()) {
                if (!acceptNew) { failed = true; return false }
                runCatching { remember(t.known, t.host, t.port, listOf(line)) }
                return true
            }
            if (line in known) return true
            failed = true
            changed = true
            return false
        }

        override fun findExistingAlgorithms(hostname: String, port: Int): List<String> =
            known.map { it.substringBefore(' ') }.distinct()
    }

    // — calls —

    /** A connected, signed-in client for [call], or the result that says why there is none. */
    private fun open(call: SshCall, t: Target, check: HostCheck): Pair<SSHClient?, RunResult?> {
        val who = call.who
        val pem = pemFor(who)
        if (who !is SshWho.Password && pem == null) {
            return null to RunResult(255, "", "Permission denied: this device has no key for that login yet.")
        }
        val ssh = SSHClient()
        try {
            socketFactory()?.let { ssh.socketFactory = it }
            ssh.addHostKeyVerifier(check)
            ssh.connectTimeout = minOf(call.timeoutMs, CONNECT_MS)
            ssh.timeout = call.timeoutMs
            ssh.connect(t.host, t.port)
            if (who is SshWho.Password) {
                val finder = WhoPasswordFinder(who)
                ssh.auth(t.user, AuthPassword(finder), AuthKeyboardInteractive(PasswordResponseProvider(finder)))
            } else {
                val keys: KeyProvider = ssh.loadKeys(pem, null, null)
                ssh.authPublickey(t.user, keys)
            }
            return ssh to null
        } catch (e: Exception) {
            runCatching { ssh.disconnect() }
            return null to failure(e, check, t)
        }
    }

    /** What `ssh` would have said for [e]: exit 255 and its words on stderr. */
    private fun failure(e: Throwable, check: HostCheck, t: Target): RunResult = when {
        check.changed -> RunResult(255, "",
            "WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!\nHost key verification failed.")
        check.failed -> RunResult(255, "", "Host key verification failed.")
        e is UserAuthException -> RunResult(255, "", "${t.user}@${t.host}: Permission denied (publickey,password).")
        e is SocketTimeoutException -> RunResult(255, "", "ssh: connect to host ${t.host} port ${t.port}: Connection timed out")
        e is ConnectException -> RunResult(255, "", "ssh: connect to host ${t.host} port ${t.port}: Connection refused")
        e is UnknownHostException -> RunResult(255, "", "ssh: Could not resolve hostname ${t.host}: Name or service not known")
        else -> RunResult(255, "", "ssh: ${t.host} port ${t.port}: ${e.message ?: e.javaClass.simpleName}")
    }

    // The unlock address takes no first key unasked, as Commands.unlockLogin's strict check: the unlock card
    // shows the new identity and records it only once trusted (Controller.learnKey, trustUnlockKey).
    private fun acceptNew(call: SshCall): Boolean =
        !(call.to is SshTo.Address && call.who is SshWho.Password) && (call.to as? SshTo.OfServer)?.at != SshAt.UNLOCK

    /** Runs [call] with [input] on its stdin; stdout pieces also go to [onOutput]. A call still
     *  running after its timeout is cut off and marked timed out. */
    private fun exec(call: SshCall, input: ByteArray?, onOutput: (String) -> Unit): RunResult {
        val t = target(call.to) ?: return RunResult(255, "", "ssh: That server has no address to reach it at.")
        val check = HostCheck(t, acceptNew(call))
        val (ssh, refused) = open(call, t, check)
        if (ssh == null) return refused!!
        val timedOut = Ref.BooleanRef()
        val watchdog = Thread {
            try {
                Thread.sleep(call.timeoutMs.toLong())
                timedOut.element = true
                runCatching { ssh.disconnect() }
            } catch (_: InterruptedException) {}
        }.apply { isDaemon = true; start() }
        try {
            ssh.startSession().use { session ->
                if (call.pty) session.allocateDefaultPTY()
                val cmd = session.exec(call.command)
                val err = StringBuffer()
                val errReader = drain(cmd.errorStream) { err.append(it) }
                cmd.outputStream.use { if (input != null) it.write(input) }
                val out = StringBuilder()
                read(cmd.inputStream) { out.append(it); onOutput(it) }
                errReader.join(2_000)
                cmd.join(5, TimeUnit.SECONDS)
                return RunResult(cmd.exitStatus ?: 255, out.toString(), err.toString(), timedOut.element)
            }
        } catch (e: Exception) {
            if (timedOut.element) return RunResult(255, "", "ssh: ${t.host}: timed out", true)
            return failure(e, check, t)
        } finally {
            watchdog.interrupt()
            runCatching { ssh.disconnect() }
        }
    }

    private fun read(stream: InputStream, piece: (String) -> Unit) {
        val r = stream.reader(Charsets.UTF_8)
        val buf = CharArray(4096)
        while (true) {
            val n = r.read(buf)
            if (n < 0) break
            piece(String(buf, 0, n))
        }
    }

    private fun drain(stream: InputStream, piece: (String) -> Unit): Thread =
        Thread { runCatching { read(stream, piece) } }.apply { isDaemon = true; start() }

    override fun run(call: SshCall): RunResult = exec(call, call.stdin?.toByteArray(), {})

    /** [secret] is written to the command's stdin, ending in a newline, and then wiped. */
    override fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit): RunResult {
        val bytes = secretBytes(secret)
        return try { exec(call, bytes, onOutput) } finally { bytes.fill(0) }
    }

    private fun secretBytes(secret: CharArray): ByteArray {
        val withEnd = if (secret.lastOrNull() == '\n') secret else secret + '\n'
        val b = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(withEnd))
        val bytes = ByteArray(b.remaining()).also { b.get(it) }
        secret.fill('\u0000')
        if (withEnd !== secret) withEnd.fill('\u0000')
        return bytes
    }

    /** Each file is written into /root/ on the host with `cat`, the same place scp puts it. */
    override fun upload(call: SshCall, files: List<SshUpload>): RunResult {
        for (f in files) {
            val name = f.name.replace("'", "")
            val r = exec(SshCall(call.to, call.who, "cat > '/root/$name'", null, call.timeoutMs), f.text.toByteArray(), {})
            if (r.exit != 0 || r.timedOut) return r
        }
        return RunResult(0, "", "")
    }

    /** Runs [call] on a terminal of its own, shown as text. Lines typed into the session go to
     *  the command's input; closing it hangs up. */
    override fun openDriven(
        title: String,
        call: SshCall,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession? {
        val t = target(call.to) ?: return null
        val log = LogSession()
        Thread({
            val check = HostCheck(t, acceptNew(call))
            val (ssh, refused) = open(call, t, check)
            if (ssh == null) {
                log.append(refused!!.err + "\n")
                onOutput(refused.err)
                log.finished = true
                onExit(refused.exit)
                return@Thread
            }
            var code = 255
            try {
                ssh.startSession().use { session: Session ->
                    session.allocateDefaultPTY()
                    val cmd = session.exec(call.command)
                    val input = cmd.outputStream
                    log.onType = { line ->
                        val b = secretBytes(line)
                        try { runCatching { input.write(b); input.flush() } } finally { b.fill(0) }
                    }
                    log.onRaw = { bytes -> try { runCatching { input.write(bytes); input.flush() } } finally { bytes.fill(0) } }
                    log.onClose = { runCatching { ssh.disconnect() } }
                    val err = drain(cmd.errorStream) { log.append(it); onOutput(it) }
                    read(cmd.inputStream) { log.append(it); onOutput(it) }
                    err.join(2_000)
                    cmd.join(5, TimeUnit.SECONDS)
                    code = cmd.exitStatus ?: 255
                }
            } catch (e: Exception) {
                val why = failure(e, check, t).err
                log.append("\n$why\n")
            } finally {
                runCatching { ssh.disconnect() }
                log.finished = true
                onExit(code)
            }
        }, "ssh-$title").apply { isDaemon = true }.start()
        return log
    }

    override fun closeConnection(s: Server, readOnly: Boolean) {}

    // — host keys —

    /** The host's key as a known_hosts line ("host type base64"); null when none was seen. */
    override fun scanHostKeys(host: String, port: Int, timeoutMs: Int): String? {
        val got = Ref.ObjectRef<String?>()
        val ssh = SSHClient()
        try {
            socketFactory()?.let { ssh.socketFactory = it }
            ssh.addHostKeyVerifier(CapturingHostKeyVerifier(got))
            ssh.connectTimeout = timeoutMs
            ssh.timeout = timeoutMs
            ssh.connect(host, port)
        } catch (_: Exception) {
            // The verifier always refuses, so the connection always fails once the key is seen.
        } finally {
            runCatching { ssh.disconnect() }
        }
        return got.element?.let { "${spec(host, port)} $it\n" }
    }

    /** One line per key, in `ssh-keygen -l` form: bits, SHA256 fingerprint, comment, (TYPE). */
    override fun fingerprints(keyLines: String): String = keyLines.lineSequence().mapNotNull { raw ->
        val f = raw.trim().split(WS)
        val i = (0 until f.size - 1).firstOrNull { SshKeys.blobOf(f[it] + " " + f[it + 1]) != null }
            ?: return@mapNotNull null
        val (type, blob) = SshKeys.blobOf(f[i] + " " + f[i + 1]) ?: return@mapNotNull null
        val comment = (f.take(i) + f.drop(i + 2)).joinToString(" ").ifBlank { "no comment" }
        val key = runCatching { Buffer.PlainBuffer(blob).readPublicKey() }.getOrNull()
        val bits = when (key) {
            is RSAPublicKey -> key.modulus.bitLength()
            is ECPublicKey -> key.params.order.bitLength()
            else -> 256
        }
        val name = when {
            type.startsWith("ssh-rsa") -> "RSA"
            type.startsWith("ecdsa-") -> "ECDSA"
            type.startsWith("sk-ssh-ed25519") -> "ED25519-SK"
            type.startsWith("sk-ecdsa") -> "ECDSA-SK"
            else -> "ED25519"
        }
        "$bits ${SshKeys.fingerprint(crypto, blob)} $comment ($name)"
    }.joinToString("\n")

    private companion object {
        val WS = Regex("\\s+")
        const val CONNECT_MS = 10_000
        const val DEVICE_PEM = "ssh_device_pem"
        const val DEVICE_PUB = "ssh_device_pub"
        const val STATUS_PEM = "ssh_status_pem"
        const val STATUS_PUB = "ssh_status_pub"

        fun keyLine(key: PublicKey): String =
            KeyType.fromKey(key).toString() + " " +
                Base64.getEncoder().encodeToString(Buffer.PlainBuffer().putPublicKey(key).compactData)
    }
}
