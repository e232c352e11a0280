package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.ovh.Money

/**
 * Gives the move a new server.
 *
 * It drives the controller's installer and wizard, the same ones the Install
 * page uses, so buying, preparing the key and disk password, and installing
 * go through the flows the wizard already has.
 */
internal class WizardMoveProvisioner(private val controller: Controller) : MoveProvisioner {

    /**
     * Returns the id of the server that was bought or reused, once ZalvoTix is installed on it.
     * A move with no size picked fails before any installer or wizard state is touched.
     */
    override suspend fun make(move: ServerMove, hooks: MoveHooks): String {
        val pick = move.pick ?: throw MoveFailure("No size was picked.")
        val installer = controller.installer
        val wizard = controller.wizard
        val safety = installer.safety

        installer.path = PathId.BUY
        installer.provider = pick.provider

        try {
            wizard.buying = true
            val boughtId = move.bId
            val ready: String = if (boughtId != null) {
                // It got as far as being bought. It only needs building.
                wizard.serverId = boughtId
                boughtId
            } else {
                if (move.purchased) {
                    // Bought, and it has not shown up yet. Running the purchase
                    // again here would order the server twice.
                    throw MoveFailure(
                        "The order was placed but the new server has not shown up. " +
                            "Find it in your company's account, choose it under " +
                            "\"One of your servers\", and try again. It will not be " +
                            "ordered twice."
                    )
                }

                val hub = wizard.hub
                if (!hub.connected) throw MoveFailure("The hosting company is not linked any more.")

                hooks.say("Asking for the price")
                val catalogue = withContext(controller.p.io) { hub.provider.plans(wizard.subsidiary) }
                val plan = catalogue.plans.firstOrNull { it.code == pick.planCode }
                    ?: throw MoveFailure("That size is not on sale any more. Pick another.")
                // If the picked place is gone, the plan's first place is used instead.
                val place = plan.places.firstOrNull { it.code == pick.placeCode }
                    ?: plan.places.firstOrNull()
                    ?: throw MoveFailure("That size is out of stock. Pick another.")

                wizard.catalogue = catalogue
                wizard.loadKeys()
                wizard.pickPlan(plan, place)

                while (wizard.quoteBusy) delay(200)
                val quote = wizard.quote
                    ?: throw MoveFailure(
                        wizard.quoteError ?: "The company would not price that. Nothing was bought."
                    )
                // Refuse to buy if the quoted price is more than 2% above the catalogue price.
                val catalogued = if (catalogue.listPrice) plan.monthly else plan.monthlyWithVat
                // Only exact quotes are checked. The extra 0.01 absorbs rounding, so a catalogued
                // 20.00 allows quotes up to 20.41.
                if (quote.exact && quote.withTax > catalogued * 1.02 + 0.01) {
                    throw MoveFailure(
                        "The price changed to " + Money.format(quote.withTax, quote.currency) +
                            " a month. Nothing was bought."
                    )
                }

                // This runs before buyNow, so the hooks hear about the purchase before any order
                // goes out.
                hooks.purchasing()
                hooks.say("Ordering the server")
                wizard.buyNow()
                while (wizard.buyPhase == Phase.RUNNING) delay(1_000)
                if (wizard.buyPhase != Phase.DONE) {
                    throw MoveFailure(wizard.buyMessage.ifBlank { "The order did not finish." })
                }
                val id = wizard.serverId
                    ?: throw MoveFailure("The new server was not found.")
                // The id is handed over before the key, disk and install steps, so the caller has
                // it even if one of those steps fails.
                hooks.adopted(id)
                id
            }

            hooks.say("Making the key and the disk password")
            // The disk password is always the saved kind here, because this flow never asks the
            // person for one.
            safety.disk = DiskChoice.SAVED
            safety.prepare()
            if (!safety.ready()) {
                throw MoveFailure(
                    safety.error.ifBlank { "The new server's key or disk password could not be made." }
                )
            }

            // This clears any earlier run, so running and finished below describe only this
            // install.
            installer.run.reset()
            hooks.say("Encrypting the disk and installing ZalvoTix")
            installer.run.start()
            while (installer.run.running) {
                if (wizard.wantsRescuePassword) {
                    // This flow cannot ask for the rescue password itself.
                    throw MoveFailure(
                        "The company needs a password from you for this step. " +
                            "Use Add a server for it, then choose it under " +
                            "\"One of your servers\"."
                    )
                }
                delay(1_000)
            }
            if (!installer.run.finished) {
                throw MoveFailure(
                    installer.run.error.ifBlank { "The new server could not be set up." }
                )
            }

            return ready
        } finally {
            // Both the success path and the failure path leave the installer reset and with no
            // path, so the Install page does not find this move's state.
            installer.run.reset()
            installer.path = null
        }
    }
}
