package org.zalvotix.vault.ui

import kotlinx.coroutines.CoroutineScope

/** Asks the autofill switch which browsers are installed. */
internal class AutofillBrowsersFetch(private val autofillSwitch: AutofillSwitch) :
    suspend (CoroutineScope) -> List<AutofillPrompt.Installed> {
    /**
     * The scope is not used. The list is exactly what autofillSwitch.browsers() returns.
     */
    override suspend operator fun invoke(scope: CoroutineScope): List<AutofillPrompt.Installed> = autofillSwitch.browsers()
}
