package org.zalvotix.vault

import android.content.Context
import java.io.File
import java.security.SecureRandom
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.vault.ui.AllowedAppsFile
import org.zalvotix.vault.ui.EditionDoor
import org.zalvotix.vault.ui.OwnApps

/**
 * Holds the one [EditionDoor] of the process, which decides which apps are
 * allowed, and looks up app labels.
 */
object AllowGate {
    /** The stock app's package. */
    private const val STOCK_PKG = "org.zalvotix.app"

    @Volatile private var door: EditionDoor? = null

    /** Builds the door once, lazily, and shares it. */
    fun door(ctx: Context): EditionDoor = door ?: synchronized(this) {
        // The door is checked again under the lock, so two threads racing here build only one
        // door. Volatile makes the stored door visible to them. Each token is 16 random bytes as
        // 32 lowercase hex characters.
        door ?: EditionDoor(
            store = AllowedAppsFile(File(ctx.applicationContext.filesDir, "librevault/allowed-apps.json")),
            pending = PendingAllows(
                clock = { System.currentTimeMillis() },
                token = {
                    ByteArray(16).also { SecureRandom().nextBytes(it) }
                        .joinToString("") { b -> "%02x".format(b) }
                },
            ),
            stockPkg = STOCK_PKG,
            stockCert = VaultControl.LP_CERT,
            stockCerts = Brand.certSha256,
            ownApps = OwnApps.all,
        ).also { door = it }
    }

    /**
     * Null when the package is not installed or its label cannot be read.
     */
    fun labelOf(ctx: Context, pkg: String): String? = runCatching {
        ctx.packageManager.getApplicationLabel(ctx.packageManager.getApplicationInfo(pkg, 0)).toString()
    }.getOrNull()
}
