package org.zalvotix.admin.ui

import android.app.Activity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.admin.health.People
import org.zalvotix.until

// The server page's sheets, from the app's start, against the managed server's stand-in
// (stubs/sshserver): a login's sheet (55) and a person's sheet (97), both from the People page
// that the overview's Users chip opens.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ServerSheetsJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }
    private val s by lazy { stand.entry() }

    /** The People page of the stand-in, added by hand with this device's key let in. */
    private fun people(): Activity {
        val a = stand.page(c, s)
        tap(a, "Users")
        return a
    }

    // 55: the stand-in's account can't set a password without root, and the login's sheet says so.
    @Test fun aLoginsNewPasswordEndsInTheCodesMessage() {
        val a = people()
        tap(a, "admin")
        tap(a, "Make a new one")
        tap(a, "Change it")
        shows(a, "box did not take the new password", part = true)
    }

    // 97: a person opens their sheet, whose Remove asks first and then runs on the server. People are
    // listed by the server's own tool, which no stand-in has, so the hub holds the one it would list.
    @Test fun aPersonsSheetRemovesThemAfterAsking() {
        c.peopleHub.people[s.id] = listOf(People.Person("lena", "Lena", null, admin = false, disabled = false, groups = emptyList()))
        val a = people()
        tap(a, "Lena")
        shows(a, "No devices yet. Add device makes a one-time invite for one.")
        tap(a, "Remove")
        tap(a, "Remove")
        until("the removal") { c.users.logFor(s).any { "Removed the person lena" in it } }
    }
}
