package org.zalvotix.admin.platform

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.security.MessageDigest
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
        val v28 = Build.VERSION.SDK_INT >= 28
        @Suppress("DEPRECATION")
        val info = context.packageManager.getPackageArchiveInfo(file.path,
            if (v28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val signers = (if (v28) info?.signingInfo?.apkContentsSigners else info?.signatures).orEmpty()
            .map { s -> MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) } }.toSet()
        if (info?.packageName != app.pkg || !PartnerCheck.signedBy(signers, app.cert)) {
            file.delete()
            return "The download is not ${app.title}, or not signed as it is, so it was not installed."
        }
        return try {
            commit(app, file)
            null
        } catch (e: Exception) {
            "Android's installer didn't take ${app.title}: ${e.message}"
        } finally {
            file.delete()
        }
    }

    /** Hands [file] to the package installer; Android answers that the user must confirm, and that screen opens. */
    private fun commit(app: PartnerApp, file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(app.pkg)
        val id = installer.createSession(params)
        val done = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                if (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    @Suppress("DEPRECATION")
                    i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                } else runCatching { context.unregisterReceiver(this) }
            }
        }
        if (Build.VERSION.SDK_INT >= 33) context.registerReceiver(done, IntentFilter(ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED)
        else context.registerReceiver(done, IntentFilter(ACTION_STATUS))
        installer.openSession(id).use { session ->
            session.openWrite("${app.id}.apk", 0, file.length()).use { out ->
                file.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(ACTION_STATUS).setPackage(context.packageName)
            session.commit(PendingIntent.getBroadcast(context, id, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE).intentSender)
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
