package org.zalvotix.admin.app

/**
 * What is needed to get the owner into the panel: a [token], the [host], and
 * the [ways] to reach it, each a URL with the [Way.kind] of route it takes.
 */
class PanelHandoff(
    val token: String?,
    val host: String?,
    val ways: List<Way>,
) {
    /**
     * Kind is a free string; nothing in this class checks it.
     */
    class Way(val url: String, val kind: String)
}
