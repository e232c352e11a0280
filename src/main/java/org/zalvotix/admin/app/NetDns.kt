package org.zalvotix.admin.app

// Which lookups a network's DNS answers, as chosen by the person.
enum class NetDns(val title: String, val hint: String) {
    /**
     * Ordered from no lookups through the network to every lookup.
     */
    OFF("Off", "This device's own DNS"),
    SCOPED("Only this server's names", "Just the names this server answers go through it; every other lookup uses this device's own DNS"),
    NAMES("Names only", "This network's names; everything else as before"),
    ALL("All DNS", "Every lookup goes through this network")
}
