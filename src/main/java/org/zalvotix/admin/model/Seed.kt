package org.zalvotix.admin.model

/**
 * Built-in provider presets, looked up by alias.
 */
object Seed {

    class Preset(
        val alias: String,
        val name: String,
        val provider: Provider,
        val icon: String = "server"
    )

    /**
     * With this list empty, preset() returns null for every alias.
     */
    val presets: List<Preset> = emptyList()

    /** The preset with this alias, or null. */
    fun preset(alias: String) = presets.find { it.alias == alias }
}
