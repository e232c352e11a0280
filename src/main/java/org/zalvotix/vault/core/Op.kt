package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonObject

/** A single operation record. */
class Op(val op: String, val id: String, val base: String, val cipher: JsonObject?, val name: String)
