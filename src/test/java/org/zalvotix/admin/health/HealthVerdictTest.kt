/*
 * Checks how the health poll turns a server's status answer into a verdict. HealthRead classifies
 * the SSH exit code and output, and the HealthDoc it yields is judged by Calm, HealthView and
 * HealthAlerts. Alerts come from diffing the previous doc with the current one. Calm.compute must
 * be handed the same CalmMemory on every poll, and its result stored in quiet before
 * HealthView.overall or down() read the doc.
 */
package org.zalvotix.admin.health

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HealthVerdictTest {
    /**
     * A fixed clock value, passed as now to every read and judgment so no result depends on the
     * real time.
     */
    private val t0 = 1_768_000_000_000L

    /** The server's `zalvotix status --json` answer, read as the health poll reads it. */
    private fun doc(apps: String = "", extra: String = ""): HealthDoc =
        (HealthRead.of(0, """{"schema":"zalvotix.status/1","apps":[$apps]$extra}""", t0) as HealthRead.Ok).doc

    /**
     * One entry of the apps array, holding only an id and a state.
     */
    private fun app(id: String, state: String) = """{"id":"$id","state":"$state"}"""

    @Test fun theSshAnswerDecidesWhatTheReadIs() {
        // Exit 127 with that output reads as a missing command-line tool, so installed is false.
        assertEquals(false, (HealthRead.of(127, "lp-no-cli\n", t0) as HealthRead.NeedsUpgrade).installed)
        // A status doc is an answer whatever the exit code and the noise around it.
        val ok = HealthRead.of(1, "motd\n{\"schema\":\"zalvotix.status/1\",\"apps\":[${app("immich", "running")}]}\nbye", t0)
        assertEquals(listOf("immich"), (ok as HealthRead.Ok).doc.apps.map { it.id })
        // Exit 255 with no output at all is a plain failure, not an answer.
        assertTrue(HealthRead.of(255, "", t0) is HealthRead.Failed)
        // Something else answered: too old a server, unless it is known to be recent enough.
        assertEquals(true, (HealthRead.of(0, """{"schema":"other/1"}""", t0) as HealthRead.NeedsUpgrade).installed)
        // Given a known version, an unrecognised schema is read as a failure rather than a request
        // to upgrade.
        assertTrue(HealthRead.of(0, """{"schema":"other/1"}""", t0, knownVersion = "0.10.60-3") is HealthRead.Failed)
    }

    @Test fun anAppDownDuringActivityStaysCalmUntilTheGraceRunsOut() {
        val mem = CalmMemory()
        // The app is stopped while the activity list names it in a running backup, so it is
        // excused and nothing counts as down.
        val busy = doc(app("nextcloud", "stopped"), ""","activity":{"now":[{"kind":"backup","apps":["nextcloud"]}]}""")
        busy.quiet = Calm.compute(busy, t0, mem)
        assertEquals(Light.OK, HealthView.overall(busy, t0))
        assertEquals(emptyList<String>(), busy.down())

        // The later polls show no activity, yet the same CalmMemory still excuses the stop at half
        // of GRACE_MS after the activity was seen.
        val settling = doc(app("nextcloud", "stopped"))
        settling.quiet = Calm.compute(settling, t0 + Calm.GRACE_MS / 2, mem)
        assertEquals(Light.OK, HealthView.overall(settling, t0 + Calm.GRACE_MS / 2))

        // One millisecond past GRACE_MS the excuse has run out, so the overall light turns DOWN
        // and down() names the app.
        val later = doc(app("nextcloud", "stopped"))
        later.quiet = Calm.compute(later, t0 + Calm.GRACE_MS + 1, mem)
        assertEquals(Light.DOWN, HealthView.overall(later, t0 + Calm.GRACE_MS + 1))
        assertEquals(listOf("nextcloud"), later.down())
    }

    @Test fun onlyAnAppThatJustWentDownAlerts() {
        val before = doc(app("nextcloud", "running") + "," + app("immich", "stopped"))
        val now = doc(app("nextcloud", "stopped") + "," + app("immich", "stopped"))
        // The second app was already stopped in the earlier doc, so only the first app's change
        // from running to stopped alerts, keyed as its id plus :down and offering a restart of
        // that app.
        val alerts = HealthAlerts.diff("box", before, now, t0)
        assertEquals(listOf("nextcloud:down"), alerts.map { it.key })
        assertEquals("nextcloud", alerts.single().restart)
        // A first look, with nothing known before, reports nothing rather than everything.
        assertEquals(emptyList<HealthAlert>(), HealthAlerts.diff("box", null, now, t0))
        // Given a set that names the second app, the first look alerts for the first app only,
        // although both are stopped.
        assertEquals(listOf("nextcloud:down"), HealthAlerts.diff("box", null, now, t0, setOf("immich")).map { it.key })
    }

    @Test fun aCertificateAlertsOnceAsItCrossesAMark() {
        // Builds a doc with two certificates, a trusted one with days left and a self-signed one
        // with 40 days unless told otherwise.
        fun certs(days: Int, selfSigned: Int = 40) = doc(extra = ""","certificates":[
            {"domain":"a.example","source":"letsencrypt","days_left":$days},
            {"domain":"b.example","source":"self-signed","days_left":$selfSigned}]""")
        // Going from 15 to 6 days crosses the 7-day mark, giving one alert keyed by domain and
        // mark; the self-signed one falling to 2 days adds none.
        assertEquals(listOf("cert:a.example:7"), HealthAlerts.diff("box", certs(15), certs(6, 2), t0).map { it.key })
        // From 6 to 5 days no mark is crossed, so the 7-day alert is not raised again.
        assertEquals(emptyList<HealthAlert>(), HealthAlerts.diff("box", certs(6), certs(5), t0))
        // The row judges the trusted certificate, not the self-signed fallback.
        assertEquals(Light.OK, HealthView.certificate(certs(40, 2))!!.light)
    }

    @Test fun aNewAppIsNotYetExpectedToHaveABackup() {
        val d = doc(app("immich", "running") + "," + app("paperless", "running"), ""","backups":{"available":true,"apps":[
            {"app":"immich","newest":"2026-01-09T12:00:00Z","verify":"ok","schedule":"daily"},
            {"app":"paperless","schedule":"daily"}]}""")
        // The first app's newest backup is one day older than now on a daily schedule, while the
        // second has none, so the backup row warns.
        val now = Iso.parse("2026-01-10T12:00:00")!!
        assertEquals(Light.WARN, HealthView.backup(d, now)!!.light)
        // Once the second app is listed in newApps, its missing backup no longer counts and the
        // row is OK.
        d.newApps = setOf("paperless")
        assertEquals(Light.OK, HealthView.backup(d, now)!!.light)
    }
}
