/*
 * SSH key entry whose id joins user and fingerprint.
 */
package org.zalvotix.admin.health

class PlainKey(val user: String, val fingerprint: String, val type: String, val comment: String) {
  val id: String get() = "$user|$fingerprint"
}
