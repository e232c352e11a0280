package org.zalvotix.admin.web

// The page being logged in to.
interface FillPage {
    // Where this page is, for matching it against what the vault holds for the site.
    val address: String

    // Run JS; its result is handed to `then`.
    fun eval(js: String, then: (String) -> Unit): Boolean
}
