package org.zalvotix.admin.ui

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.type

// 96: inviting someone, from the app's start through the Add menu, against the managed server's
// stand-in: who is already on it is read by the server's own tool, so nothing is made.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InviteJobsTest {
    @get:Rule val stand = ManagedServerRule()

    @Test fun anInviteStopsWhereThePeopleCantBeRead() {
        val a = stand.start(Fresh.adminPastGates(), stand.entry().copy(runsZalvoTix = true))
        tap(a, "Add")
        tap(a, "Invite someone")
        type(a, 0, "Sam")
        tap(a, "Next")
        shows(a, "What can Sam use?")
        tap(a, "Make the invite")
        shows(a, "The invite wasn't made")
        shows(a, "Couldn't read who already has an account on box, so nothing was made. Check the connection and try again.")
    }
}
