package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyFacts

/** Fingerprints of keys that belong to the user's own servers and devices. */
fun Controller.ownFingerprints(): Set<String> {
    // A set, so a fingerprint reached through several servers, stored keys or devices is kept
    // once.
    val fps = HashSet<String>()
    for (s in servers) {
        // Servers with no recorded fingerprint add nothing here.
        s.keyFp?.let { fps.add(it) }
        s.unlockKeyFp?.let { fps.add(it) }
        // Key stored for this server
        keys.item(s)?.let { k ->
            fps.add(k.fingerprint)
            // Compare against the key material too, not only the stored fingerprint label.
            runCatching { KeyFacts.parsePub(k.publicKey, p.crypto)?.fp }.getOrNull()?.let { fps.add(it) }
        }
    }
    // Enrolled devices
    for (d in settings.enrolled) if (d.sshFp.isNotBlank()) fps.add(d.sshFp)
    // Known device keys
    fps.addAll(deviceKeys.known().keys)
    return fps
}
