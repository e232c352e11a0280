package org.zalvotix.admin.api

/** An edition as the loader sees it. */
interface Edition {
    val apiVersion: Int
    /**
     * EditionBoot.start passes the edition to Extensions.install right after Extensions.reset.
     */
    fun register()
}
