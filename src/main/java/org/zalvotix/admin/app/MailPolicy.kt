package org.zalvotix.admin.app

// Outgoing mail policy, with the words shown for each setting.
enum class MailPolicy(val word: String) {
    /**
     * Each word starts with "Email:", so the text names the setting.
     */
    OPEN("Email: allowed"),
    ON_REQUEST("Email: needs a request"),
    BLOCKED("Email: blocked"),
}
