/*
 * Holds two read-only strings: a private key as PEM text and a public line.
 */
package org.zalvotix.vault.core

class DeviceKey(val privatePem: String, val publicLine: String)
