package org.zalvotix.admin.platform

/** A public key: its file path and the key text. */
class PublicKeyFile(val path: String, val text: String)
