package org.zalvotix.admin.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

// The first run, from the controller that AdminActivity builds.
@RunWith(RobolectricTestRunner::class)
class FirstRunJobsTest {
    // The intro walks welcome to look and is then seen for good; the terms gate waits for a server
    // and closes on accepting; the first-run plan follows a new server until it answers.
    @Test fun introTermsAndTheFirstRunPlan() {
        val c = Fresh.admin()
        c.startIntro()
        assertEquals(Controller.IntroStage.WELCOME, c.introStage)
        while (c.introStage != Controller.IntroStage.LOOK) c.introNext()
        c.introNext()
        assertEquals(Controller.IntroStage.NONE, c.introStage)
        assertTrue(c.settings.introDone)
        c.startIntro()
        assertEquals(Controller.IntroStage.NONE, c.introStage)

        assertFalse(c.termsGate)
        val s = Server("s1", "web", host = "203.0.113.7")
        c.upsert(s)
        assertTrue(c.termsGate)
        c.acceptTerms()
        assertFalse(c.termsGate)
        assertFalse(Fresh.admin().termsGate)

        val again = Fresh.admin()
        again.firstRun.begin(s.id, expectNetwork = false)
        val first = again.firstRun.plan(s)!!.rows.first()
        assertEquals(FirstStep.CONNECT to FirstMark.WORKING, first.step to first.mark)
        again.reach[s.id] = Reach.ONLINE
        assertEquals(FirstMark.DONE, again.firstRun.plan(s)!!.rows.first().mark)
        again.firstRun.forget(s.id)
        assertEquals(null, again.firstRun.plan(s))
    }
}
