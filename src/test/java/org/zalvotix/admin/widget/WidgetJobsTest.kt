/*
 * Exercises the admin app's home-screen widget and a notification's action button under
 * Robolectric. The widget test fills a fresh model with two servers and their reach, builds the
 * widget through the shadow AppWidgetManager, reads its visible text and taps it. The notification
 * test posts a notice with an action, fires the action's PendingIntent and waits on a latch for
 * the callback.
 */
package org.zalvotix.admin.widget

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.AdminActivity
import org.zalvotix.admin.shared.R

// The home-screen widget and a notification's button.
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Collects the text of each visible TextView depth first in child order, so the list follows
     * the layout's order; only a TextView's own visibility is checked.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.visibility == View.VISIBLE) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    // The widget sums the servers up by the worst state, lists each with its word (none when all
    // is well), and opens the app when tapped.
    @Test fun theWidgetListsTheServersStates() {
        val c = Fresh.admin()
        c.upsert(Server("a", "web"))
        c.upsert(Server("b", "db"))
        // One server online and one unreachable leaves one down, hence the summary "1 is down".
        c.reach["a"] = Reach.ONLINE
        c.reach["b"] = Reach.UNREACHABLE
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val view = widgets.getViewFor(widgets.createWidget(ServerWidgetProvider::class.java, R.layout.lp_widget))
        // Bullets are filtered out; the empty string is web's state word, blank because it is
        // online, while db shows Offline.
        assertEquals(listOf("1 is down", "web", "", "db", "Offline"), texts(view).filter { it != "●" })
        view.performClick()
        assertEquals(AdminActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    // A notification's button carries its notice to NotifyActionReceiver, which runs the action.
    @Test fun aNotificationButtonReachesTheReceiver() {
        // Posting notifications needs this runtime permission on recent Android versions.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val c = Fresh.admin()
        // Counted down by the action, so the await below shows whether it ran.
        val ran = CountDownLatch(1)
        c.p.notifier.notify("web is down", "It stopped answering.", "Restart") { ran.countDown() }
        val button = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single().actions.single()
        assertEquals("Restart", button.title)
        // send only queues the broadcast; idling the main looper delivers it to the receiver, and
        // the latch then waits up to five seconds for the action.
        button.actionIntent.send()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }
}
