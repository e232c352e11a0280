/*
 * Each field is its own mutableStateOf, so Compose recomposes whatever reads a field when it is
 * assigned. original is a plain, nullable val.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.domains.RRset

// Editable fields of one rrset, held in Compose state.
class RecordForm(val original: RRset?, name: String, type: String, ttl: String, values: String) {
    var name by mutableStateOf(name); var type by mutableStateOf(type)
    var ttl by mutableStateOf(ttl); var values by mutableStateOf(values)
}
