package org.zalvotix.admin.platform

import android.content.Context
import android.net.Uri
import java.io.File
import org.zalvotix.admin.update.AndroidUpdateHost
import org.zalvotix.admin.update.UpdateDownload

/**
 * Android's [AppInstaller]: fetches a partner app's APK from [PartnerApp.apkUrl], installs it only when it is that
 * package signed with the certificate the partner is pinned to ([PartnerApp.cert]), through the system's package
 * installer, which asks the user to confirm. A partner app counts as installed only while its package is signed so.
 */
class AndroidAppInstaller(ctx: Context) : AppInstaller {
    private val context = ctx.applicationContext

    override val available = true

    override fun install(app: PartnerApp, progress: (Float) -> Unit): String? {
        val file = File(context.cacheDir, "${app.id}.apk")
        try {
            val answer = UpdateDownload.httpOpen(app.apkUrl, 0)
            try {
                check(answer != null && answer.code in 200..299)
                file.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var have = 0L
                    while (true) {
                        val n = answer.body.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        have += n
                        if (answer.length > 0) progress(have.toFloat() / answer.length)
                    }
                }
            } finally {
                answer?.close?.invoke()
            }
        } catch (_: Exception) {
            file.delete()
            return "Couldn't download ${app.title} from ${Uri.parse(app.apkUrl).host}. Check your connection and try again."
        }
        val info = AndroidUpdateHost.archiveInfo(context.packageManager, file)
        if (info?.packageName != app.pkg || !PartnerCheck.signedBy(AndroidUpdateHost.certs(info), app.cert)) {
            file.delete()
            return "The download is not ${app.title}, or not signed as it is, so it was not installed."
        }
        return try {
            AndroidUpdateHost.commit(context, app.pkg, file, "${app.id}.apk", ACTION_STATUS)
            null
        } catch (e: Exception) {
            "Android's installer didn't take ${app.title}: ${e.message}"
        } finally {
            file.delete()
        }
    }

    /** Installed, and signed with the certificate its partner app is pinned to. */
    override fun installed(pkg: String): Boolean {
        val cert = PartnerApps.all.firstOrNull { it.pkg == pkg }?.cert ?: return false
        return PartnerCheck.signedBy(AndroidFacts(context).certsOf(pkg), cert)
    }

    private companion object {
        const val ACTION_STATUS = "org.zalvotix.admin.platform.PARTNER_INSTALL_STATUS"
    }
}
