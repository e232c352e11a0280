/*
 * Fetches update text over HTTPS, keeps small strings in private shared preferences, and installs
 * a downloaded APK only when its package name and signing-certificate hashes agree with the
 * running app's. In install, download.fetch yields a file, then archiveInfo and ownInfo go through
 * certs into UpdateVerify.sameApp. A mismatch clears the download, and a match goes to commit.
 * commit streams the file into a PackageInstaller session and registers a receiver before
 * committing, so the system's confirm screen can be opened when Android asks for it.
 */
package org.zalvotix.admin.update

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.DrawableRes
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * The Android side of an [UpdateWatcher]: fetches over HTTPS, keeps its store in shared preferences,
 * downloads through [UpdateDownload], checks the file is this app signed with the same certificate
 * ([UpdateVerify.sameApp]) and hands it to Android's package installer, which asks the user to confirm.
 */
class AndroidUpdateHost(ctx: Context, @DrawableRes private val icon: Int) : UpdateHost {
    private val app: Context = ctx.applicationContext
    private val download = UpdateDownload(File(app.filesDir, "updates"))

    override fun fetch(url: String): String? {
        if (!url.startsWith("https://")) return null
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            try {
                // A non-2xx status gives null, the same as a network failure; a body is decoded as
                // UTF-8.
                if (conn.responseCode !in 200..299) null
                else conn.inputStream.use { it.readBytes().decodeToString() }
            } finally {
                // Runs in finally so the connection is released whether the read succeeds or
                // throws.
                conn.disconnect()
            }
        } catch (_: IOException) {
            // Only IOException is caught, which includes a malformed URL; the caller sees null for
            // all of these.
            null
        }
    }

    override fun now(): Long = System.currentTimeMillis()

    override val store: UpdateStore = object : UpdateStore {
        private val prefs = app.getSharedPreferences("updates", Context.MODE_PRIVATE)
        // apply() writes in the background, but a get right after a put already sees the new
        // value.
        override fun put(key: String, value: String) { prefs.edit().putString(key, value).apply() }
        override fun get(key: String): String? = prefs.getString(key, null)
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    override fun install(spec: UpdateSpec, offer: UpdateOffer, progress: (Float) -> Unit): String? {
        // A failed download returns its message as the error. install returns null only after the
        // hand-off to commit.
        val file = when (val r = download.fetch(spec, offer, progress)) {
            is UpdateDownload.Result.Failed -> return r.message
            is UpdateDownload.Result.Ready -> r.file
        }
        val pm = app.packageManager
        val theirs = archiveInfo(pm, file)
        val own = ownInfo(pm)
        // When the archive cannot be parsed, theirs is null, so sameApp gets a null package name
        // and an empty certificate set for it.
        if (!UpdateVerify.sameApp(app.packageName, theirs?.packageName, certs(own), certs(theirs))) {
            download.clear()
            return NOT_THIS_APP
        }
        // Null afterwards means the APK was handed to the installer, not that it is installed; the
        // user still has to confirm.
        commit(app, app.packageName, file, "update.apk", ACTION_STATUS)
        return null
    }

    override fun ready(spec: UpdateSpec, offer: UpdateOffer): Boolean = download.ready(spec, offer)

    override fun notifyReady(spec: UpdateSpec, version: String): Boolean {
        // False tells the caller nothing was shown: either there is no notification manager or
        // notifications are off.
        val nm = app.getSystemService(NotificationManager::class.java) ?: return false
        if (!nm.areNotificationsEnabled()) return false
        // Creating the channel on every call is allowed; Android keeps an existing channel with
        // the same id.
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_LOW))
        val open = app.packageManager.getLaunchIntentForPackage(app.packageName)?.let {
            // FLAG_IMMUTABLE is enough here, because nothing fills in extras on this launch
            // intent.
            PendingIntent.getActivity(app, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val n = Notification.Builder(app, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle("${spec.appName} $version is available")
            .setContentText("Open ${spec.appName} to install it.")
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The id is derived from the stem, so a later notice for the same spec replaces the
        // earlier one.
        nm.notify(spec.stem.hashCode(), n)
        return true
    }

    override fun discard(spec: UpdateSpec) = download.clear()

    @Suppress("DEPRECATION")
    private fun ownInfo(pm: PackageManager): PackageInfo? = runCatching {
        // From API 28 the signing-certificate flag is used; older versions use the signatures
        // flag.
        pm.getPackageInfo(app.packageName, if (Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)
    }.getOrNull()

    companion object {
        private const val CHANNEL = "updates"
        private const val ACTION_STATUS = "org.zalvotix.admin.update.INSTALL_STATUS"
        const val NOT_THIS_APP = "The download is not this app, or not signed like it, so it was not installed."

        /** The package in the APK [f], with its signers. */
        @Suppress("DEPRECATION")
        internal fun archiveInfo(pm: PackageManager, f: File): PackageInfo? =
            pm.getPackageArchiveInfo(f.path, if (Build.VERSION.SDK_INT >= 28)
                PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)

        /** SHA-256 of each signing certificate, as lowercase hex. */
        @Suppress("DEPRECATION")
        internal fun certs(info: PackageInfo?): Set<String> {
            info ?: return emptySet()
            // apkContentsSigners is preferred on API 28+, with a fallback to signatures, and an
            // empty set when neither is there.
            val sigs = (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else null)
                ?: info.signatures ?: return emptySet()
            // Each signature gets its own digest, and each byte becomes two hex digits, for
            // example 0x0a becomes "0a".
            return sigs.map { s ->
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
            }.toSet()
        }

        /** Hands the APK [file] to Android's package installer as [pkg]; its answers come back as [action]. */
        internal fun commit(app: Context, pkg: String, file: File, name: String, action: String) {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(pkg)
            val id = installer.createSession(params)
            // The session id is also the PendingIntent request code below, so each commit gets its
            // own broadcast.
            installer.openSession(id).use { session ->
                session.openWrite(name, 0, file.length()).use { out ->
                    file.inputStream().use { it.copyTo(out) }
                    // fsync makes sure the bytes are on disk before the session is committed.
                    session.fsync(out)
                }
                // Registered before commit, so the status broadcast cannot arrive with no
                // listener.
                listenForConfirm(app, action)
                // setPackage keeps the status broadcast inside this app.
                val intent = Intent(action).setPackage(app.packageName)
                val pending = PendingIntent.getBroadcast(app, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                session.commit(pending.intentSender)
            }
        }

        /** Android answers a commit with "the user must confirm": that screen is opened from here. */
        private fun listenForConfirm(app: Context, action: String) {
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(c: Context, i: Intent) {
                    // A missing status reads as failure, which ends listening.
                    val status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
                    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                        @Suppress("DEPRECATION")
                        val confirm = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        // NEW_TASK is needed to start an activity from the application context.
                        app.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } else {
                        // Any other status is final. unregister runs inside runCatching because it
                        // throws if the receiver is already gone.
                        runCatching { app.unregisterReceiver(this) }
                    }
                }
            }
            val filter = IntentFilter(action)
            // API 33+ requires an export flag, and NOT_EXPORTED keeps other apps from sending this
            // action.
            if (Build.VERSION.SDK_INT >= 33) app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            else app.registerReceiver(receiver, filter)
        }
    }
}
