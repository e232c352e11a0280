/*
 * Bundles an access token, a wrapped key and its Kdf settings.
 */
package org.zalvotix.vault.core

class LoginAnswer(val accessToken: String, val wrappedKey: String, val kdf: Kdf)
