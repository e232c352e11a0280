package org.zalvotix.admin.platform

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.shared.R
import org.zalvotix.admin.ui.LibreAdminApp
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.SelfUpdateWorker
import org.zalvotix.admin.update.UpdateSpec
import org.zalvotix.admin.update.WatcherUpdates

/** The server-administration app's launcher activity: builds the platform, with the app's own updates and the phone's permissions, and the controller, shows [LibreAdminApp]; links opened from outside go to [Controller.openLink], and a tap on a notification or a widget row to the server it names. */
class AdminActivity : ComponentActivity() {
    companion object {
        @Volatile private var controller: Controller? = null

        /** The process-wide controller, built once on the Android platform, or the demo's when LP_DEMO asks for it. */
        fun controller(ctx: Context): Controller = controller ?: synchronized(this) {
            controller ?: (if (DemoPlatform.requested()) DemoPlatform.controller(JvmCrypto, AndroidPlatform.device())
                else WatcherUpdates(AndroidUpdateHost(ctx, R.drawable.ic_stat_update), UpdateSpec.zalvotixPhone(Brand.id, Brand.name, "0.41.61"), Dispatchers.IO).let { u ->
                    SelfUpdateWorker.schedule(ctx, Brand.id, Brand.name, "0.41.61", R.drawable.ic_stat_update)
                    Controller(AndroidPlatform.create(ctx, android.R.drawable.stat_notify_sync,
                        installer = AndroidAppInstaller(ctx), updates = u, permissions = AndroidPermissions(ctx), selfUpdate = u.watcher))
                }).also { controller = it }
        }
    }

    // The one file pick waiting for its answer: the app asks for one file at a time.
    private var pickThen: ((String?) -> Unit)? = null

    private val saveDoc = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { picked(it) }
    private val openDoc = registerForActivityResult(ActivityResultContracts.OpenDocument()) { picked(it) }

    // The one permission request waiting for its answer; a dismissed request answers with none, so not granted.
    private var askThen: ((Boolean) -> Unit)? = null
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { r ->
        askThen.also { askThen = null }?.invoke(r.isNotEmpty() && r.values.all { it })
    }
    private val ask: (Array<String>, (Boolean) -> Unit) -> Unit = { perms, done -> askThen = done; askPermissions.launch(perms) }

    private fun picked(uri: Uri?) {
        val then = pickThen
        pickThen = null
        then?.invoke(uri?.toString())
    }

    // The system's pickers, lent to the platform's files while this activity is up.
    private val askSave: (String, (String?) -> Unit) -> Unit = { name, done -> pickThen = done; saveDoc.launch(name) }
    private val askOpen: ((String?) -> Unit) -> Unit = { done -> pickThen = done; openDoc.launch(arrayOf("*/*")) }

    // A web page's file input waiting for the system's picker, opened with the page's own chooser intent.
    private var fileThen: ValueCallback<Array<Uri>?>? = null
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val got = r.data?.takeIf { r.resultCode == RESULT_OK }
        fileThen.also { fileThen = null }?.onReceiveValue(got?.clipData?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } } ?: got?.data?.let { arrayOf(it) })
    }
    private val chooseFile: (ValueCallback<Array<Uri>?>, WebChromeClient.FileChooserParams) -> Boolean = { cb, params ->
        fileThen = cb; pickFile.launch(params.createIntent()); true
    }

    // A web page's download, handed to Android's DownloadManager with the page's cookie.
    private val download: (String, String, String, String, String) -> Unit = { url, agent, disposition, mime, cookie ->
        val name = URLUtil.guessFileName(url, disposition, mime)
        getSystemService(DownloadManager::class.java)?.enqueue(DownloadManager.Request(Uri.parse(url))
            .addRequestHeader("Cookie", cookie).addRequestHeader("User-Agent", agent).setMimeType(mime).setTitle(name)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name))
    }

    /** Opens the server that a notification's or the widget's tap names ("server:<id>", [AndroidNotifier.TASK_EXTRA]). */
    private fun openTask(c: Controller, i: Intent?) {
        i?.getStringExtra(AndroidNotifier.TASK_EXTRA)?.removePrefix("server:")?.let { c.openServer(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = controller(this)
        (c.p.files as? AndroidFiles)?.let { it.askSave = askSave; it.askOpen = askOpen }
        (c.p.permissions as? AndroidPermissions)?.ask = ask
        AndroidWebHooks.let { it.askMedia = ask; it.chooseFile = chooseFile; it.download = download }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (c.canGoBack()) c.goBack() else moveTaskToBack(true)
            }
        })
        intent?.dataString?.let { c.openLink(it) }
        openTask(c, intent)
        setContent { LibreAdminApp(c) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { controller(this).openLink(it) }
        openTask(controller(this), intent)
    }

    override fun onDestroy() {
        (controller(this).p.files as? AndroidFiles)?.let {
            if (it.askSave === askSave) it.askSave = null
            if (it.askOpen === askOpen) it.askOpen = null
        }
        (controller(this).p.permissions as? AndroidPermissions)?.let { if (it.ask === ask) it.ask = null }
        AndroidWebHooks.let {
            if (it.askMedia === ask) it.askMedia = null
            if (it.chooseFile === chooseFile) it.chooseFile = null
            if (it.download === download) it.download = null
        }
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        controller(this).resumed++
    }

    override fun onStart() {
        super.onStart()
        controller(this).startPolling()
    }

    override fun onStop() {
        controller(this).stopPolling()
        super.onStop()
    }
}
