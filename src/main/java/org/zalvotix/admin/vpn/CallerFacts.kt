package org.zalvotix.admin.vpn

/**
 * What can be read about a calling app: the packages of its UID and their signing certificates.
 */
interface CallerFacts {
    /**
     * A UID can be shared by several packages, hence a list.
     */
    fun packagesForUid(uid: Int): List<String>
    fun certsOf(pkg: String): Set<String>
}
