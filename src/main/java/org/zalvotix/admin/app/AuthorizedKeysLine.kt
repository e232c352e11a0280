package org.zalvotix.admin.app

import kotlin.io.encoding.Base64

/**
 * Turns an SSH public key blob into an authorized_keys line: the key type, read from the blob's
 * first length-prefixed field, then the whole blob in Base64. Null when the blob is malformed.
 */
object AuthorizedKeysLine {
  fun of(blob: ByteArray): String? {
    if (blob.size < 4) return null
    val n = ((blob[0].toInt() and 0xff) shl 24) or ((blob[1].toInt() and 0xff) shl 16) or
      ((blob[2].toInt() and 0xff) shl 8) or (blob[3].toInt() and 0xff)
    if (n <= 0 || n > blob.size - 4) return null
    return blob.copyOfRange(4, 4 + n).decodeToString() + " " + Base64.encode(blob)
  }
}
