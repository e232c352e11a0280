/*
 * Invokes call on an address with the pin stored for that address's origin and a timeout chosen by
 * patience.
 */
package org.zalvotix.admin.app

internal fun <R> PairHub.redeemOn(
    call: (String, String?, Int) -> R,
    address: String, pins: Map<String, String>, patient: Boolean, up: List<String>,
): R {
    // For example, patient gives 60_000, an address already seen UP gives 30_000, and any other
    // address gives 8_000.
    val to = when {
        patient -> 60_000
        address in up -> 30_000
        else -> 8_000
    }
    return call(address, pins[origin(address)], to)
}
