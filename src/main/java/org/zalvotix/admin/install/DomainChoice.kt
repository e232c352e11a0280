package org.zalvotix.admin.install

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Mutable form state for one domain on the install domain step.
class DomainChoice(
    domain: String = "",
    dns: String? = null,
    move: Boolean = false,
) {
    /**
     * Each field is backed by Compose state, so UI reading a property updates when it is set.
     */
    private val domainState = mutableStateOf(domain)
    private val dnsState = mutableStateOf(dns)
    private val moveState = mutableStateOf(move)
    private val errorState = mutableStateOf("")

    var domain: String
        get() = domainState.value
        set(value) {
            domainState.value = value
        }

    // Chosen DNS company id, or "manual"; null when nothing is chosen yet.
    var dns: String?
        get() = dnsState.value
        set(value) {
            dnsState.value = value
        }

    var move: Boolean
        get() = moveState.value
        set(value) {
            moveState.value = value
        }

    var error: String
        get() = errorState.value
        set(value) {
            errorState.value = value
        }

    /**
     * True only for the exact string "manual"; null or a company id gives false.
     */
    val manual: Boolean get() = dns == "manual"
}
