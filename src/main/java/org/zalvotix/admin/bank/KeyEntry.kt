package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

// One authorized key: the user it is listed under, its fingerprint, its comment and whether it was forced.
@Serializable data class KeyEntry(val user: String, val fp: String, val comment: String = "", val forced: Boolean = false)
