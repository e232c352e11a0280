package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Состояние пошагового восстановления сервиса на новом сервере после потери старого.
 *
 * [stage] — текущий шаг сценария. [state] — состояние сценария, по умолчанию "running".
 * [failStep]/[failText] — шаг и текст ошибки. [oldEndpoint]/[newEndpoint] и [oldHost]/[newHost] —
 * прежние и новые значения. [appsDone]/[appsTotal] и [bytesDone]/[bytesTotal] — прогресс.
 */
@Serializable
data class ServerRestore(
    val id: String,
    val lostId: String,
    val bId: String? = null,
    val name: String,
    val newServer: Boolean = false,
    val pick: MovePick? = null,
    val purchased: Boolean = false,
    val place: RestorePlace? = null,
    val stage: Int = 0,
    val startedAt: Long = 0L,
    val state: String = "running",
    val failStep: Int = 0,
    val failText: String = "",
    val locationIdx: Int = -1,
    val hostTag: String = "",
    val hosts: List<String> = emptyList(),
    val keysUsed: Boolean = false,
    val applied: Boolean = false,
    val dnsDone: Boolean = false,
    val devicesDone: Boolean = false,
    val entriesSwapped: Boolean = false,
    val verified: Boolean = false,
    val oldEndpoint: String = "",
    val newEndpoint: String = "",
    val oldHost: String = "",
    val newHost: String = "",
    val appsDone: Int = 0,
    val appsTotal: Int = 0,
    val bytesDone: Long = 0,
    val bytesTotal: Long = 0,
    val oldName: String = "",
    val newest: String = "",
    val dnsManual: List<String> = emptyList(),
    val reminded: Boolean = false,
)
