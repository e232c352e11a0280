package org.zalvotix.admin.platform

/** How ready access to a server is, before anything tries to use it. */
enum class SignIn {
    /**
     * ready() in SshAccess returns one of these values, or null.
     */
    OK,
    AGENT_OFF,
    KEY_LOCKED,
}
