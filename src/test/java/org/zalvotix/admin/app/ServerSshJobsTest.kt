package org.zalvotix.admin.app

import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.ManagedServerRule.Companion.PASSWORD
import org.zalvotix.ManagedServerRule.Companion.USER
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.JvmCrypto
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.ui.LogSession
import org.zalvotix.admin.ui.QuickCommands
import org.zalvotix.admin.unlock.UnlockPhase
import org.zalvotix.until

// The admin app's SSH jobs, from the controller that AdminActivity builds, against the managed
// server's stand-in (stubs/sshserver) at 127.0.0.1 and its port.
@RunWith(RobolectricTestRunner::class)
class ServerSshJobsTest {
    @get:Rule val stand = ManagedServerRule()
    @get:Rule val unlockPort = ManagedServerRule()
    private val c by lazy { Fresh.admin() }

    /** The stand-in, added to the app, which already lets this device's key in. */
    private fun keyed(): Server {
        val s = stand.entry()
        c.upsert(s)
        stand.authorize(c.enroll.devicePublic(true)!!)
        return s
    }

    // 23
    @Test fun aServerAddedByHandIsKeptAndReached() {
        val name = c.sshNames.suggest()
        assertNull(c.sshNames.nameProblem(null, name))
        val s = stand.entry(name)
        c.upsert(s)
        runBlocking { c.checkNow(s, quiet = false) }
        assertEquals(Reach.ONLINE, c.reach[s.id])
        // The check makes this phone's own key, which the server doesn't know yet; its password puts it on.
        assertEquals(SshMode.AUTH_FAILED, c.sshMode[s.id])
        assertNull(runBlocking { c.addDeviceKeyWithPassword(s, PASSWORD.toCharArray()) })
        until("the check with the key on") { c.sshMode[s.id] == SshMode.OK }
        assertEquals(listOf(name), Fresh.admin().servers.map { it.name })
    }

    // 49
    @Test fun theServersPasswordPutsThisDevicesKeyOnIt() {
        val s = stand.entry()
        c.upsert(s)
        val pub = c.enroll.devicePublic(true)!!
        assertEquals("The password was not accepted.", runBlocking { c.addDeviceKeyWithPassword(s, "wrong".toCharArray()) })
        assertNull(runBlocking { c.addDeviceKeyWithPassword(s, PASSWORD.toCharArray()) })
        assertEquals(listOf(pub.trim()), File(stand.server.home, ".ssh/authorized_keys").readLines())
        // The first contact kept the stand-in's host key; the key now signs in, as the stand-in's unprivileged account.
        assertTrue(File(c.ssh.knownHostsPath(SshAt.MAIN)).readText().startsWith("[127.0.0.1]:${stand.server.port} "))
        val me = c.ssh.run(SshCall(SshTo.OfServer(s), command = "id -un; id -u"))
        assertEquals(USER, me.out.lines()[0])
        assertTrue(me.out, me.out.lines()[1].toInt() > 0)
    }

    // 24
    @Test fun aRefreshReachesTheServerAndReadsItsStatus() {
        val s = keyed()
        c.refresh()
        until("the status read") { c.sshMode[s.id] == SshMode.OK }
        assertEquals(Reach.ONLINE, c.reach[s.id])
        // The bundled status script read the server's own facts.
        val st = c.status[s.id]!!
        assertEquals(File("/proc/meminfo").readLines()[0].split(Regex(" +"))[1].toLong(), st.memTotalKb)
        assertTrue(st.disks.any { it.mount == "/" })
        assertTrue(st.load1 != null && st.topProcs.isNotEmpty())
    }

    // 30
    @Test fun cannedCommandsRunInTaskTabsAndTheProductsToolsAreMissing() {
        val s = keyed()
        fun run(label: String): TermTab {
            assertTrue(c.startTask(s, label, QuickCommands.forLogin(USER).first { it.label == label }.command))
            val tab = c.phoneTabs.last()
            // The tab ends before its status is set, from the session's thread.
            until(label) { tab.ended && tab.status != TabStatus.RUNNING }
            return tab
        }
        val disk = run("Disk space")
        assertEquals(TabStatus.OK, disk.status)
        assertTrue((disk.session as LogSession).output.contains("Filesystem"))
        val status = run("Server status")
        assertEquals(TabStatus.FAILED, status.status)
        assertTrue((status.session as LogSession).output.contains("zalvotix: command not found"))
    }

    // 31
    @Test fun aTerminalTabRunsWhatIsTyped() {
        val s = keyed()
        c.phoneTerminal(s, fresh = true)
        val tab = c.phoneTabs.single()
        val term = tab.session as LogSession
        // A line typed before the session has connected is dropped, and the shell shows no prompt
        // to wait for: the line is typed again each second until it is answered.
        var next = 0L
        until("the answer") {
            if (System.currentTimeMillis() > next) {
                term.typeLine("echo \"\$(id -un) in \$(pwd)\"".toCharArray())
                next = System.currentTimeMillis() + 1_000
            }
            "$USER in ${stand.server.home.canonicalPath}" in term.output
        }
        term.typeLine("exit".toCharArray())
        until("the shell's end") { tab.ended }
    }

    // 55
    @Test fun aKeyIsAddedForAUserAndRemoved() {
        val s = keyed()
        assertNull(runBlocking { c.users.load(s) })
        val line = SshKeys.generate(JvmCrypto, "laptop").publicLine
        val fp = KeyFacts.parsePub(line, JvmCrypto)!!.fp
        assertNull(runBlocking { c.users.addKey(s, USER, line) })
        assertTrue(c.users.user(s, USER)!!.keys.any { it.fp == fp })
        assertNull(runBlocking { c.users.removeKey(s, USER, fp) })
        assertEquals(1, c.users.user(s, USER)!!.keys.size)
        assertFalse(File(stand.server.home, ".ssh/authorized_keys").readText().contains(line.split(' ')[1]))
    }

    @Test fun anExpiredKeyKeepsItsDateWhileAnotherServerIsNotScannedYet() {
        val s = keyed()
        // A second server, added but not looked at yet, may still hold the key.
        c.upsert(unlockPort.entry("far"))
        val line = SshKeys.generate(JvmCrypto, "visitor").publicLine
        val fp = KeyFacts.parsePub(line, JvmCrypto)!!.fp
        c.updateSettings(c.settings.copy(keys = c.settings.keys + KeyRecord(fp, "ssh-ed25519", publicLine = line, expiresAt = 1L)))
        runBlocking { c.keyRec.onConnect(s, force = true) }
        assertEquals(1L, c.settings.keys.first { it.fp == fp }.expiresAt)
    }

    // 58
    @Test fun aRenameTakesHereAndIsPutBackWhenTheHostnameNeedsRoot() {
        val s = keyed()
        assertNull(runBlocking { c.sshNames.renameDisplay(s, "web") })
        assertEquals("web", c.servers.single().name)
        assertEquals(
            "web was not renamed: the server's hostname could not be changed (it needs root or passwordless sudo). " +
                "Everything was put back as it was.",
            runBlocking { c.sshNames.renameEverywhere(c.servers.single(), "mail") })
        assertEquals("web", c.servers.single().name)
    }

    // 26: the restart goes on past its waits to the server, which can't restart without root.
    @Test fun aRestartEndsInTheCodesMessage() {
        val s = keyed()
        c.confirmRestart(s)
        // The stand-in is this machine: an `apt-get -s upgrade` running on it makes the panel ask
        // first, and "Restart anyway" goes on.
        val first = c.restartPanel!!
        until("the restart's end or its question") { first.message.isNotEmpty() || first.phase == RestartPhase.BUSY }
        if (first.phase == RestartPhase.BUSY) c.restartAnyway(s)
        val panel = c.restartPanel!!
        // The message is written after the phase, from the restart's coroutine.
        until("the restart's end") { panel.message.isNotEmpty() }
        assertEquals(RestartPhase.FAILED, panel.phase)
        assertTrue(panel.message, "restart" in panel.message)
    }

    // 35
    @Test fun unlockingAtBootSaysTheUnlockToolIsMissing() {
        val s = keyed().copy(unlock = Unlock(host = "127.0.0.1", port = unlockPort.server.port, user = USER))
        c.upsert(s)
        unlockPort.authorize(c.enroll.devicePublic(false)!!)
        c.openUnlock(s)
        c.submitUnlock(s, "disk password")
        val panel = c.unlockPanel!!
        // The unlock address's key is new to this device: trusted, as its card asks (36).
        until("the new identity") { panel.phase == UnlockPhase.NEW_KEY }
        c.trustUnlockKey(s)
        until("the unlock's answer") { panel.phase == UnlockPhase.FAILED }
        assertTrue(panel.message, panel.message.startsWith("The server answered with: "))
        assertTrue(panel.message, panel.message.endsWith("cryptroot-unlock: command not found"))
    }
}
