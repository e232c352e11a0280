package org.zalvotix.admin.bank

// A parsed private key: whether it is encrypted (null if unknown) and its
// public blob, if any.
class PrivKey(val encrypted: Boolean?, val publicBlob: ByteArray?)
