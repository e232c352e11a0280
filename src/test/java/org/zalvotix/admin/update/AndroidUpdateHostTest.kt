package org.zalvotix.admin.update

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.zalvotix.vault.R

@RunWith(RobolectricTestRunner::class)
class AndroidUpdateHostTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @Test fun storeNotificationAndBackgroundCheck() {
        // The value is written through one host and read through a second, new one, so it must be
        // kept by storage reached through the context and not only by the first object.
        AndroidUpdateHost(ctx, R.drawable.ic_stat_update).store.put("hidden", "1.2.3")
        val host = AndroidUpdateHost(ctx, R.drawable.ic_stat_update)
        assertEquals("1.2.3", host.store.get("hidden"))
        val spec = UpdateSpec.phone("librevault", "LibreVault", "0.1.78")
        // The hash is 64 hex characters, the length of a SHA-256 digest.
        assertFalse(host.ready(spec, UpdateOffer("0.2.0", "ab".repeat(32), 10, spec.fileUrl)))
        assertEquals(null, host.fetch("http://plain.example/x.json"))
        assertEquals(true, host.notifyReady(spec, "0.2.0"))
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        SelfUpdateWorker.schedule(ctx, "librevault", "LibreVault", "0.1.78", R.drawable.ic_stat_update)
        // single() also checks that scheduling set exactly one alarm, and its interval must be the
        // watcher's period.
        val alarm = shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(UpdateWatcher.EVERY_MS, alarm.interval)
        assertNotNull(alarm.operation)
    }
}
