/*
 * A setup step that places a paid order through the shared wizard, only on paths whose buys flag
 * is set. It counts as done once the wizard's buyPhase is DONE or a purchase exists. act calls
 * buyNow only when a quote exists and both choice values are exactly "true", then passes on the
 * wizard's buyMessage.
 */
package org.zalvotix.admin.install

import org.zalvotix.admin.app.Phase

/**
 * Confirm the order. Nothing is bought until the owner agrees to the terms and confirms.
 */
object BuyStep : Step() {
    override val id = "buy"
    override val title = "Choose and buy"

    override fun applies(x: StepCtx) = x.path.buys
    override fun look(x: StepCtx): StepStatus =
        if (x.c.wizard.buyPhase == Phase.DONE || x.c.wizard.purchase != null) StepStatus.Done("Ordered")
        else StepStatus.ToDo

    override fun explain(x: StepCtx) = Explain(
        "Confirm the order",
        "Real money is spent when you confirm.",
    )

    override suspend fun act(x: StepCtx, choice: StepChoice, progress: (String) -> Unit): ActResult {
        val w = x.c.wizard
        if (w.quote == null) return ActResult.Failed("There is no price yet. Choose a plan first.")
        // A missing quote is reported before a missing agreement. Any value other than "true",
        // such as "yes", is refused.
        if (choice.values["agreed"] != "true") return ActResult.Failed("Tick the box to agree to the company's terms first.")
        if (choice.values["confirmed"] != "true") return ActResult.Failed("Confirm the order first: nothing is bought before you say yes.")
        w.buyNow()
        return if (w.buyPhase == Phase.FAILED) ActResult.Failed(w.buyMessage)
        else ActResult.Ok(w.buyMessage)
    }

    /**
     * Unlike look, an existing purchase alone doesn't pass here.
     */
    override suspend fun verify(x: StepCtx) = Verified(x.c.wizard.buyPhase == Phase.DONE, x.c.wizard.buyMessage)
}
