/*
 * Checks that a tap from outside the activity brings the admin app to the matching server's page.
 * The two entry points are a posted notification's content intent and a row on the home-screen
 * widget. Each test sends the outside tap, waits with arrive(a), and then reads which server
 * c.pageServer holds.
 */
package org.zalvotix.admin.ui

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.arrive
import org.zalvotix.Taps.tap
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.shared.R
import org.zalvotix.admin.widget.ServerWidgetProvider
import org.zalvotix.until
import stubs.launcher.Launcher

// A notification's tap and a widget row's open the admin app at their server (118).
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OpenFromOutsideJobsTest {
    @get:Rule val stand = ManagedServerRule()
    /**
     * This one application object gives both tests their permission grant, their notification
     * manager shadow and their widget manager shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    // The restart's job note, tapped once the user has gone back to the list, opens the server's page.
    @Test fun aJobNotesTapOpensItsServersPage() {
        // Without this grant no notice could be posted, and the single() below needs exactly one.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = Fresh.adminPastGates()
        val a = stand.page(c)
        tap(a, "Server actions")
        tap(a, "Restart")
        tap(a, "Restart")
        // Either phase ends the wait, because the test only needs the restart's note to have been
        // posted.
        until("the restart's end or its question") { Launcher.settle(100); c.restartPanel?.phase.let { it == RestartPhase.FAILED || it == RestartPhase.BUSY } }
        @Suppress("DEPRECATION") a.onBackPressed()
        // Back has left the server's page, so a non-null pageServer later can only come from the
        // notification's tap.
        assertNull(c.pageServer)
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        arrive(a)
        assertEquals(c.servers.single().id, c.pageServer?.id)
    }

    // A widget row's tap opens its own server.
    @Test fun aWidgetRowOpensItsServer() {
        val c = Fresh.adminPastGates()
        // Servers go in as "a" then "b", and the widget's second row (index 1) is expected to open
        // "b".
        c.upsert(Server("a", "web"))
        c.upsert(Server("b", "db"))
        val a = Launcher.start("admin")
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(ServerWidgetProvider::class.java, R.layout.lp_widget))
        view.findViewById<ViewGroup>(R.id.lp_rows)!!.getChildAt(1).performClick()
        arrive(a)
        assertEquals("b", c.pageServer?.id)
    }
}
