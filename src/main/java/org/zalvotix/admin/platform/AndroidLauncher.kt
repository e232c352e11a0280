package org.zalvotix.admin.platform

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/**
 * Android [Launcher]: everything it opens is an intent started from [context] (the application
 * context, so each start is a new task). There are no outside terminals and no SSH agent here;
 * [knownHostsUnlock] is the auto-unlock's known_hosts file in the app's data dir.
 */
class AndroidLauncher(private val context: Context, private val knownHostsUnlock: String) : Launcher {

    /** Starts [intent]; false when no app takes it. */
    private fun start(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        false
    } catch (e: SecurityException) {
        false
    }

    /** [pref] names the browser package to use; blank lets the system choose. */
    override fun openUrl(url: String, appWindow: Boolean, pref: String): LaunchResult {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        if (pref.isNotBlank() && installed(pref)) intent.setPackage(pref)
        return if (start(intent)) LaunchResult(true) else LaunchResult(false, "No app on this phone opens $url")
    }

    /** The packages that open web pages. */
    override fun browsers(): List<String> =
        context.packageManager.queryIntentActivities(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org")), PackageManager.MATCH_ALL,
        ).map { it.activityInfo.packageName }.distinct()

    override fun terminal(title: String, argv: List<String>, pref: String, env: Map<String, String>): LaunchResult =
        LaunchResult(false, "A phone has no terminal to open")

    override fun terminals(): List<String> = emptyList()

    override fun bitwardenSocket(): String? = null

    override fun knownHostsUnlockPath(): String = knownHostsUnlock

    /** Hands [text] as a [mime] document called [name] to [pkg], or to an app the person picks. */
    override fun handOff(name: String, mime: String, text: String, pkg: String?): Boolean {
        val send = Intent(Intent.ACTION_SEND).setType(mime)
            .putExtra(Intent.EXTRA_TEXT, text)
            .putExtra(Intent.EXTRA_TITLE, name)
            .putExtra(Intent.EXTRA_SUBJECT, name)
        if (pkg != null && installed(pkg)) return start(Intent(send).setPackage(pkg))
        return start(Intent.createChooser(send, name))
    }

    override fun share(title: String, text: String): Boolean =
        start(Intent.createChooser(
            Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, title),
            title,
        ))

    override fun openScreenLockSettings(): Boolean = start(Intent(Settings.ACTION_SECURITY_SETTINGS))

    override fun installed(pkg: String): Boolean = try {
        context.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    override fun openApp(pkg: String): Boolean {
        val launch = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
        return start(launch)
    }

    override fun openAppLink(pkg: String, uri: String): Boolean =
        start(Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg))

    /** The app's launcher icon drawn at its own size; null when the app is not installed. */
    override fun appIcon(pkg: String): ImageBitmap? = try {
        val d = context.packageManager.getApplicationIcon(pkg)
        val w = d.intrinsicWidth.takeIf { it > 0 } ?: 96
        val h = d.intrinsicHeight.takeIf { it > 0 } ?: 96
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, w, h)
        d.draw(Canvas(bmp))
        bmp.asImageBitmap()
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
