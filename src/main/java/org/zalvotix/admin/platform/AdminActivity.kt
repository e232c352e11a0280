package org.zalvotix.admin.platform

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.demo.DemoPlatform
import org.zalvotix.admin.ui.LibreAdminApp

/** The server-administration app's launcher activity: builds the platform and the controller, shows [LibreAdminApp]. */
class AdminActivity : ComponentActivity() {
    companion object {
        @Volatile private var controller: Controller? = null

        /** The process-wide controller, built once on the Android platform, or the demo's when LP_DEMO asks for it. */
        fun controller(ctx: Context): Controller = controller ?: synchronized(this) {
            controller ?: (if (DemoPlatform.requested()) DemoPlatform.controller(JvmCrypto, AndroidPlatform.device())
                else Controller(AndroidPlatform.create(ctx, android.R.drawable.stat_notify_sync))).also { controller = it }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val c = controller(this)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (c.canGoBack()) c.goBack() else moveTaskToBack(true)
            }
        })
        intent?.dataString?.let { c.openLink(it) }
        setContent { LibreAdminApp(c) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.dataString?.let { controller(this).openLink(it) }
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
