package org.zalvotix.vault.core

/** A share; it is [waiting] while its status is below 2. */
data class Share(val id: String, val runnerName: String, val runByMe: Boolean, val status: Int) {
    val waiting get() = status < 2
}
