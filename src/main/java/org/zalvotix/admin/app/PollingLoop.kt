package org.zalvotix.admin.app

import kotlinx.coroutines.delay

/**
 * The repeating health loop.
 *
 * Every status interval (clamped to 10..3600 seconds) it runs the full refresh.
 * Every one-second tick in between it also runs the lighter checks (providers,
 * costs, patrol, auto setup, passwords, member vault, notices, networks,
 * removal, librevault, first run).
 * `wakeChecks` cuts the wait short and kicks an immediate refresh.
 */
internal suspend fun pollingLoop(controller: Controller) {
    while (true) {
        // The full refresh runs first on every pass, so a wake or an expired interval refreshes
        // before the next one-second tick.
        controller.guarded("refresh") { controller.refreshCheck() }
        var slept = 0L
        // The interval is re-read on every tick, so a settings change applies mid-wait.
        while (slept < controller.settings.statusInterval.coerceIn(10, 3600) * 1000L && !controller.wakeChecks) {
            delay(1000)
            slept += 1000
            // Each section is independent and isolated: a failure in one is logged and
            // the rest of the tick still runs.
            controller.guarded("providers") { controller.providersCheck() }
            controller.guarded("costs") { controller.costsCheck() }
            if (!controller.vaultPaused()) {
                controller.guarded("patrol") { controller.patrolCheck() }
            }
            // Auto setup and password ticks are skipped while the vault is paused.
            if (!controller.vaultPaused()) {
                controller.guarded("auto setup") { controller.autoSetupCheck() }
                controller.guarded("passwords") { controller.pair.passwordTick() }
            }
            controller.guarded("member vault") { controller.memberVault.tick() }
            // Site notice: hide it again once it is due to expire.
            controller.guarded("notices") { controller.notices.expireIfDue() }
            controller.guarded("networks") { controller.networks.tick() }
            controller.guarded("removal") { controller.removalCheck() }
            controller.guarded("librevault") { controller.librevaultCheck() }
            controller.guarded("first run") { controller.firstRunCheck() }
        }
        // Cleared only after the wait ends, so one wake gives one immediate refresh; a wake raised
        // during that refresh skips the next wait.
        controller.wakeChecks = false
    }
}

/** One tick's worth of work, run in isolation.
 *  Cancellation is never swallowed; any other failure is logged and the loop carries on. */
private inline fun Controller.guarded(name: String, block: () -> Unit) {
    // Rethrowing keeps cancellation (which delay raises) able to stop the loop; otherwise it would
    // be logged and the loop would continue.
    try { block() } catch (e: kotlinx.coroutines.CancellationException) { throw e }
      catch (e: Throwable) { p.log("check loop: $name failed, carrying on: ${e.javaClass.simpleName}: ${e.message?.take(160)}") }
}
