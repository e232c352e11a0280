package org.zalvotix.admin.app

/** Save the keys OVH just made, and tell the user if they could not be saved. */
suspend fun saveSignInKeys(hub: OvhHub, t: OvhCodes.OvhKeyTriple, endpoint: String) {
    // A missing key, secret or consumer is passed on as an empty string.
    if (!hub.connectWithCodes(t.key ?: "", t.secret ?: "", t.consumer ?: "", endpoint)) {
        hub.message = "The keys were made, but could not be saved. Make sure LibreVault is ready and sign in again."
    }
}
