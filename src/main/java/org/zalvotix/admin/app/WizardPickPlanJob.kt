package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.HostFailure
import org.zalvotix.admin.provider.HostingProvider

/**
 * Price the plan the user has chosen and, once priced, move the wizard on
 * to the buy step.
 */
suspend fun pickPlanJob(w: Wizard, hp: HostingProvider, onQuote: () -> Unit, pl: Plan, pc: Place) {
	try {
		val q = withContext(w.p.io) { hp.quote(pl, pc, w.subsidiary) }
		w.quote = q
		// A host that takes the key at order time needs the keys loaded now.
		if (hp.keyAtOrder) w.loadKeys()
		// Resets the buy phase and message so the buy step never shows a previous attempt's
		// result.
		w.step = WStep.BUY
		w.buyPhase = Phase.IDLE
		w.buyMessage = ""
		onQuote()
	} catch (e: HostFailure) {
		// A failure that carries a link is shown with it; otherwise quote the
		// host's own reason, or its answer code when it gave none.
		if (e.link == null) {
			// Keeps the text after the first ": ", capped at 160 characters. For example, "400:
			// bad region" gives "bad region". With no ": " or only blank text after it, this shows
			// "answer" plus the code.
			w.quoteError = "${hp.name} would not price that: " +
				(e.message?.substringAfter(": ", "")?.take(160)?.ifBlank { "answer ${e.code}" } ?: "answer ${e.code}")
		} else {
			w.quoteError = e.message
			w.quoteLink = e.link
		}
	} catch (e: Exception) {
		w.quoteError = "Couldn't reach ${hp.name}."
	} finally {
		// Runs after success and after both kinds of failure.
		w.quoteBusy = false
	}
}
