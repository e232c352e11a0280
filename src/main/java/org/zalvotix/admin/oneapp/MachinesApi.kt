package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

/**
 * Matches zero to three segments of 1–40 characters each; the empty path matches. "/a/b/c" passes,
 * but "/a/", "/a/b/c/d" and any '.' fail.
 */
val MACHINES_PATH = Regex("^(/[A-Za-z0-9_-]{1,40}){0,3}$")

/** Largest body accepted for a machines request: 40 MiB. */
const val MACHINES_MAX_BODY = 40 * 1024 * 1024

/** Methods allowed for machines requests. */
val MACHINES_METHODS = setOf("GET", "POST", "PUT", "DELETE")

/** True when the unlock object is marked pending, either by `pending: true` or by `status: "pending"`. */
fun unlockPendingIn(u: JsonObject): Boolean =
    (u["pending"] as? JsonPrimitive)?.booleanOrNull == true ||
        (u["status"] as? JsonPrimitive)?.contentOrNull == "pending"
