package org.zalvotix

import android.app.Activity
import java.io.File
import java.nio.file.Files
import java.security.Security
import net.i2p.crypto.eddsa.EdDSASecurityProvider
import org.junit.rules.ExternalResource
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import stubs.launcher.Launcher
import stubs.sshserver.ManagedServer

/** The managed server's stand-in, started for each test on a free port, in a scratch folder of its own; with [tools], the
 *  product's own tool on it. */
class ManagedServerRule(private val tools: Boolean = false) : ExternalResource() {
    lateinit var server: ManagedServer
        private set
    private lateinit var folder: File

    override fun before() {
        folder = Files.createTempDirectory("sshserver").toFile()
        // The SSH server registers net.i2p's "EdDSA" provider JVM-wide and looks it up by name; one that
        // another Robolectric sandbox's class loader registered rejects this sandbox's ed25519 key specs,
        // and every key login fails. This sandbox's own takes its place, as the keystore's stand-in does.
        if (Security.getProvider("EdDSA") !is EdDSASecurityProvider) {
            Security.removeProvider("EdDSA")
            Security.addProvider(EdDSASecurityProvider())
        }
        server = ManagedServer(0, USER, PASSWORD, folder, tools)
    }

    override fun after() {
        server.close()
        folder.deleteRecursively()
    }

    /** The server as the edit screen adds it: this machine's address, the stand-in's port and login. */
    fun entry(name: String = "box") = Server(newId(), name, host = "127.0.0.1", sshPort = server.port, sshUser = USER)

    /** Lets [line] in: the user's authorized_keys gets it, as a file of the user's own. */
    fun authorize(line: String) {
        val ssh = File(server.home, ".ssh").apply { mkdirs() }
        val keys = File(ssh, "authorized_keys").apply { appendText(line.trim() + "\n") }
        for (f in listOf(ssh, keys)) for (id in listOf("uid", "gid")) {
            Files.setAttribute(f.toPath(), "unix:$id", Files.getAttribute(server.home.toPath(), "unix:$id"))
        }
    }

    /** The admin app started, [s] added by hand to [c]; [keyed] makes this device's key and lets it in. */
    fun start(c: Controller, s: Server = entry(), keyed: Boolean = true): Activity {
        c.upsert(s)
        if (keyed) authorize(c.enroll.devicePublic(true)!!)
        return Launcher.start("admin")
    }

    /** The admin app started as [start] starts it, on [s]'s page. */
    fun page(c: Controller, s: Server = entry(), keyed: Boolean = true): Activity =
        start(c, s, keyed).also { Taps.tap(it, s.name) }

    /** The admin app started as [start] starts it, with [domain] kept as the stand-in's (as its Web addresses page links one), on
     *  the domain's page: Settings › Web addresses › the domain. */
    fun domainPage(c: Controller, domain: String): Activity {
        val s = entry()
        c.updateSettings(c.settings.copy(domains = listOf(ManagedDomain(domain)), domainServers = mapOf(domain to s.id)))
        // Settings counts the notifications not yet allowed on a new phone.
        return start(c, s).also { a -> for (t in listOf("Settings, 1 thing to do", "Web addresses", domain)) Taps.tap(a, t) }
    }

    companion object {
        const val USER = "admin"
        const val PASSWORD = "Stand-in password 1"
    }
}
