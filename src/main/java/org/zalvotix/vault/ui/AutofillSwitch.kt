package org.zalvotix.vault.ui

/**
 * Abstract settings handle to the device's autofill service, so the UI stays
 * platform-free. [supported]: whether this OS has an autofill service at all.
 * [isOn]: whether the vault's service is the active autofill service.
 */
interface AutofillSwitch {
    val supported: Boolean
    fun isOn(): Boolean
    fun open()

    /**
     * Browser autofill setup. By default there are no browsers, no browser
     * name, and opening a browser does nothing.
     */
    fun browsers(): List<AutofillPrompt.Installed> = emptyList()
    /**
     * Implementations without browser support can leave these defaults: no name, an empty list and
     * a no-op open.
     */
    val browserName: String? get() = null
    fun openBrowser() {}
}
