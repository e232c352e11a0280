/*
 * Keeps long jobs running by tracking each open hold in the shared Jobs list and re-syncing system
 * state after every add, update and close. When the first job appears, sync acquires a partial
 * wake lock and, if possible, a Wi-Fi lock. On every sync it restarts the foreground service with
 * the newest job's title and text. When the list empties, sync releases the locks and stops the
 * service. A hold that is never closed keeps the service and the Wi-Fi lock up; only the wake lock
 * expires by itself, after six hours.
 */
package org.zalvotix.admin.platform

import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.PowerManager

import androidx.core.content.ContextCompat

/**
 * Jobs that could die when the screen goes dark are wrapped in this call, so the
 * process stays awake and on a foreground notification while they run.
 *
 * Nested and concurrent jobs share one notification, which shows the newest job
 * and how many more are running.
 */
class AndroidKeepAlive(
    context: Context,
    private val icon: Int,
) : KeepAlive {
    private val app = context.applicationContext

    /**
     * text is written outside the Jobs lock by update, so volatile makes the new value visible to
     * sync.
     */
    class Held(val title: String, @Volatile var text: String)

    override fun hold(
        title: String,
        text: String,
    ): KeepAlive.Hold {
        val h = Held(title, text)
        /**
         * The job is added before sync so that the first notification already shows it.
         */
        Jobs.add(h)
        Jobs.sync(app, icon)
        return object : KeepAlive.Hold {
            override fun update(text: String) {
                h.text = text
                Jobs.sync(app, icon)
            }

            override fun close() {
                // Held uses identity equality, so this removes exactly this job, even when another
                // job has the same title. Closing twice removes nothing the second time.
                Jobs.remove(h)
                Jobs.sync(app, icon)
            }
        }
    }

    object Jobs {
        /**
         * null means no locks are held. It is set only on the first job and cleared only when the
         * list empties.
         */
        private var locks: Pair<PowerManager.WakeLock, WifiManager.WifiLock?>? = null
        private val held = ArrayList<Held>()

        @Synchronized
        fun add(h: Held) {
            held += h
        }

        @Synchronized
        fun remove(h: Held) {
            held -= h
        }

        @Synchronized
        fun sync(
            ctx: Context,
            icon: Int,
        ) {
            // The last added job is the newest one and the one the notification shows.
            val newest = held.lastOrNull()
            if (newest == null) {
                locks?.let { (wake, wifi) ->
                    runCatching { if (wake.isHeld) wake.release() }
                    // Each release is guarded on its own, so one failing release cannot stop the
                    // other or the service shutdown.
                    runCatching { if (wifi != null && wifi.isHeld) wifi.release() }
                }
                locks = null
                ctx.stopService(Intent(ctx, SshJobService::class.java))
                return
            }
            if (locks == null) {
                val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wake =
                    pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "zalvotix:job",
                    )
                // Hard cap of six hours.
                wake.acquire(6L * 60 * 60 * 1000)
                // The Wi-Fi lock is optional. If creating or acquiring it fails, the job continues
                // with only the wake lock.
                val wifi =
                    runCatching {
                        (ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                            .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalvotix:job")
                            .apply { acquire() }
                    }.getOrNull()
                locks = wake to wifi
            }
            // For example, three open jobs show the newest text followed by " (+2 more)".
            val extra = held.size - 1
            val intent =
                Intent(ctx, SshJobService::class.java)
                    .putExtra("title", newest.title)
                    .putExtra("text", newest.text + if (extra > 0) " (+$extra more)" else "")
                    .putExtra("icon", icon)
            try {
                // This runs on every sync, so each update refreshes the running service's
                // notification.
                ContextCompat.startForegroundService(ctx, intent)
            } catch (_: Exception) {
                // The foreground start may be refused; the locks stay held.
            }
        }
    }
}
