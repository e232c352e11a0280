package org.zalvotix.admin.app

/**
 * One source to replicate, as the section lists it.
 */
class HzSource(
    /** [THIS_SERVER] for the server this is running against. */
    val name: String,
    val ticked: Boolean,
    val line: String?,
    /** A reason it will not be replicated, or null. */
    val problem: String?,
    /** Where it was moved to, if it was. */
    val movedTo: String? = null,
    val removed: Boolean = false
) {
    companion object {
        /** The name that stands for this server. */
        const val THIS_SERVER = "this-server"
    }

    /**
     * THIS_SERVER shows as "This server"; any other name shows as it is.
     */
    val title: String get() = if (name == THIS_SERVER) "This server" else name

    /** Where it is now, when it was moved. */
    val movedLine: String? get() = movedTo?.let { "Moved to $it" }
}
