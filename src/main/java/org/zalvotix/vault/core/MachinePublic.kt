package org.zalvotix.vault.core

/** Nur die öffentlichen Schlüssel einer Maschine samt Fingerabdruck. */
class MachinePublic(val signPub: ByteArray, val boxPub: ByteArray) {
    val fingerprint: String get() = MachineKeys.fingerprint(signPub, boxPub)
}
