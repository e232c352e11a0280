package org.zalvotix.admin.health

/** The last recovery drill. */
data class BsDrill(
    val atMs: Long?,
    val result: String,
    val snapshots: Int,
    val tested: Int,
    val files: Long,
    val bytes: Long,
    val seconds: Int,
    /** The error, if there was one. */
    val error: String?,
)
