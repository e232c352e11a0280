package org.zalvotix.admin.demo

import java.io.IOException

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.domains.NoDns
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Device
import org.zalvotix.admin.platform.LegacyKeys
import org.zalvotix.admin.platform.MemoryCache
import org.zalvotix.admin.platform.MemoryServerSecrets
import org.zalvotix.admin.platform.NoTerminals
import org.zalvotix.admin.platform.Platform

/**
 * The demo's controller: the real controller and the real pages over in-memory doubles.
 */
object DemoPlatform {
    /**
     * The demo `Controller`. Every double is in memory, so nothing happens on this
     * machine and nothing happens anywhere else.
     *
     * [locale] is the locale the demo strings are shown in.
     *
     * [partnerApps] is which of the partner apps will be "installed", and nothing else.
     */
    @Throws(IOException::class)
    fun controller(crypto: Crypto, device: Device, locale: String = "en_GB",
                   partnerApps: Set<String> = emptySet()): Controller {
        // Kept as a local so it can be switched off once seeding is done.
        val place = InPlace()
        // The demo clock moves on from a fixed start time.
        val demoAt = System.currentTimeMillis()
        // The clock adds real elapsed time since demoAt to a fixed start: a minute after launch it
        // reads 1_793_978_400_000 + 60_000.
        val bridge = Platform(
            crypto = crypto,
            http  = DemoHttp,
            net   = DemoNet,
            secrets = DemoSecrets(),
            storage = DemoStorage(DemoData.libraryJson()),
            sshConfig = DemoSshConfig,
            launcher = DemoLauncher(partnerApps),
            files  = DemoFiles,
            legacy = object : LegacyKeys { override fun ovhConsoleKeys(): OvhKeys? = null },
            io     = place,
            local  = DemoLocal,
            notifier = DemoNotifier,
            now    = { System.currentTimeMillis() - demoAt + 1_793_978_400_000 },
            terminals = NoTerminals,
            serverSecrets = MemoryServerSecrets(),
            cache  = MemoryCache(),
            locale = locale,
            dns    = NoDns,
            ssh    = DemoSsh,
            networks = DemoNetEngine(device.kind),
            device = device,
        )

        val c = Controller(bridge)
        // Set before seeding, so the flag is already true while DemoData.seed runs.
        c.demo = true
        DemoData.seed(c)
        // If seeding throws, this is never reached and no controller is returned.
        place.inPlace = false            // seeding is done
        return c
    }

    /** `--demo` or `LP_DEMO=1`, when there is a command line to ask at all. */
    fun requested(args: Array<String> = emptyArray()): Boolean {
        // Unset becomes empty. After trim and lowercase, any value but 0, false or no turns demo
        // on: " Yes " does, "NO" doesn't.
        val e = System.getenv("LP_DEMO")?.trim()?.lowercase().orEmpty()
        // The argument must be exactly --demo; "--demo=1" doesn't match.
        return "--demo" in args || (e.isNotEmpty() && e != "0" && e != "false" && e != "no")
    }
}
