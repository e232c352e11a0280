package org.zalvotix.admin.provider

/**
 * Capability: what an adapter can say it does, with the words shown for it.
 */
enum class Capability(val words: String) {
    /**
     * The words are what is shown for each entry, so editing them changes shown text.
     */
    CHECK_KEY("Check that the key still works"),
    LIST_SERVERS("List your servers"),
    BUY_SERVERS("Order and reinstall servers"),
    POWER_SERVERS("Restart and power servers"),
    DNS_RECORDS("Edit DNS records"),
    REGISTER_DOMAINS("Register domains"),
    STORE_BACKUPS("Be a backup destination"),
    VPN_ACCOUNT("Hold a VPN account"),
    HOLD_SECRETS("Hold your keys"),
}
