package org.zalvotix

import org.junit.rules.ExternalResource
import stubs.companies.Companies
import stubs.companies.Company

/** The companies' stand-in, started for each test at the port that LP_BASES points the app at. */
class CompaniesRule : ExternalResource() {
    lateinit var server: Companies
        private set

    override fun before() { server = Companies(port) }
    override fun after() = server.close()

    /** The company of type [T] that answers under /[id]/ (several may share an id), to look at or seed its state. */
    inline fun <reified T : Company> company(id: String): T = server.companies.first { it.id == id && it is T } as T

    companion object {
        val port: Int = Regex("""//127\.0\.0\.1:(\d+)/""").find(System.getenv("LP_BASES").orEmpty())
            ?.groupValues?.get(1)?.toInt() ?: error("LP_BASES names no stand-in")
    }
}
