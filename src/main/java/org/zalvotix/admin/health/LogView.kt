package org.zalvotix.admin.health

/**
 * A log as the reader made it out, plus the raw tail.
 */
class LogView(val findings: List<LogFinding>, val errorLines: Int, val total: Int,
    val lastError: String?, val raw: String)
