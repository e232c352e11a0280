package org.zalvotix.vault

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import org.zalvotix.admin.platform.AndroidFacts
import org.zalvotix.admin.ui.AllowAppSheet
import org.zalvotix.admin.ui.AllowAppText
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.vault.ui.EditionDoor

/**
 * Asks whether a new app may be allowed. The question is looked up by the
 * token the intent carries; without one, the activity closes.
 */
class AllowAppActivity : ComponentActivity() {

    private var token: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        token = intent.getStringExtra("token")
        val d = AllowGate.door(this)
        // A missing token or an unknown one finishes the activity before any UI is set. The return
        // only ends onCreate.
        val token = token ?: return finish()
        val q = d.question(token) ?: return finish()
        // Read the icon up front, outside the composition. A failure leaves it null.
        val icon = iconOf(q.key)
        setContent {
            LibreAdminTheme {
                AllowAppSheet(
                    who = q, product = "LibreVault",
                    can = AllowAppText.VAULT,
                    icon = icon,
                    onAllow = { d.allow(token, AndroidFacts(this), System.currentTimeMillis()); finish() },
                    onNotNow = { d.notNow(token); finish() },
                )
            }
        }
        // Back counts as "not now".
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { d.notNow(token); finish() }
        })
        // Ignore touches while another window covers this one.
        window.decorView.filterTouchesWhenObscured = true
    }

    /**
     * The app's icon as the system holds it, bounded to 192 px a side, or
     * null if it cannot be read.
     */
    private fun iconOf(pkg: String): ImageBitmap? = runCatching {
        val d = packageManager.getApplicationIcon(pkg)
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1. The
        // cap of 192 bounds memory: a 512 px icon is drawn scaled into 192x192, about 147 KB at 4
        // bytes a pixel.
        val w = d.intrinsicWidth.coerceIn(1, 192)
        val h = d.intrinsicHeight.coerceIn(1, 192)
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { b ->
            d.setBounds(0, 0, w, h)
            d.draw(Canvas(b))
        }.asImageBitmap()
    }.getOrNull()
}
