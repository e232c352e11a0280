// Stand-in for DigitalOcean's API (api.digitalocean.com/v2), which this host can't reach: only the
// account read that the app's key check calls, answered for the personal access tokens kept in memory.
package stubs.companies

import stubs.companies.Hosting.obj

class DigitalOcean : Company {
    override val id = "digitalocean"

    val tokens: MutableSet<String> = java.util.Collections.synchronizedSet(HashSet())

    /** A new personal access token of the account. */
    fun token(): String = ("dop_v1_" + Hosting.secret(64).lowercase()).also { tokens += it }

    override fun starter() = "personal access token ${token()}"

    override fun handle(call: Call) {
        if (!Hosting.Route(call.method, call.path).on("GET", "/v2/account")) return
        if (call.bearerToken() !in tokens) return call.answer(401, obj("id" to "Unauthorized", "message" to "Unable to authenticate you"))
        call.answer(200, obj("account" to obj("email" to "owner@example.org", "uuid" to "b6fr89dbf6d9156cace5f3c78dc9851d957381ef",
            "droplet_limit" to 25, "email_verified" to true, "status" to "active", "status_message" to "")))
    }
}
