// Stand-in for the phone's home screen on the Robolectric host: it starts an app's launcher activity
// as the manifest names it, lets it settle, reads the texts it shows and writes a screenshot.
// The host's part only: no job logic lives here (see README, "Starting the apps").
package stubs.launcher

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import stubs.keystore.FakeAndroidKeyStore

object Launcher {
    /** Starts the launcher activity of [app] ("vault" or "admin": the package part of its class) and lets it settle. */
    fun start(app: String): Activity {
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return run(main, "org.zalvotix.$app.") ?: error("the manifest names no launcher activity for $app")
    }

    /** Opens [link] as a tap on it in another app does: the activity whose manifest entry takes it starts with it. */
    fun view(link: String): Activity? =
        run(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE), "org.zalvotix.")

    private fun run(intent: Intent, prefix: String): Activity? {
        FakeAndroidKeyStore.install()
        // Frames come as a phone's display gives them, one a vsync as time passes, so an animation that
        // runs for good (the portal's clock) doesn't hold the main thread.
        ShadowChoreographer.setPaused(true)
        // Robolectric empties the main looper between tests, and with it a frame that Compose's main
        // dispatcher asked for while an animation ran; the dispatcher would wait for it for good and no
        // later screen would redraw. The display gives that frame.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        Choreographer.getInstance().postFrameCallback(AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback")
            .apply { isAccessible = true }.get(ui) as Choreographer.FrameCallback)
        val ctx = RuntimeEnvironment.getApplication()
        intent.setPackage(ctx.packageName)
        val name = ctx.packageManager.queryIntentActivities(intent, 0).map { it.activityInfo.name }
            .firstOrNull { it.startsWith(prefix) } ?: return null
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(name) as Class<Activity>
        val activity = Robolectric.buildActivity(cls, intent.setClassName(ctx, name)).setup().get()
        settle()
        return activity
    }

    /** Runs the main thread's work and frames for [ms] of host time. */
    fun settle(ms: Long = 3_000) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(5)
        }
    }

    /** The texts that the activity's Compose screen shows, in order. */
    fun texts(activity: Activity): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        roots(activity.window.decorView).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun roots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

    /** Writes the activity's window into [file] as a PNG, copied as the display renders it (a software canvas
     *  can't draw a RuntimeShader, such as the welcome portal's). */
    fun png(activity: Activity, file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        var copied = -1
        PixelCopy.request(activity.window, bmp, { copied = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(copied == PixelCopy.SUCCESS) { "the window wasn't copied: $copied" }
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
