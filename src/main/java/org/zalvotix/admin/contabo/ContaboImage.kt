package org.zalvotix.admin.contabo

/* A system image Contabo can install: its id, name and version, when Contabo gives one. */
data class ContaboImage(
    val id: String,
    val name: String,
    val version: String?,
)
