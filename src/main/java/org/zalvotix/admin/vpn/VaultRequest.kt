package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

// ════════════════════════════════════════════════════════════════════════
//  JSON body — 모든 필드에 기본값이 있어 생략 가능.
// ════════════════════════════════════════════════════════════════════════
@Serializable
data class VaultRequest(
    val v        : Int = 1,
    val serverId : String = "",
    val task     : String = "",
    /** 평문 Vault 행 묶음. */
    val records  : List<VaultRecord> = emptyList(),
    val ids                    : List<String> = emptyList(),
    val account: String = "",
    val site   : String = "",
    val loginId: String = "",
    val username: String = "",
    val privateHosts           : List<String> = emptyList(),
    /** 에디션 정보 — 없으면 null. */
    val edition: EditionInfo? = null,
)
