/*
 * An exception subclass that carries only a message string and no other state.
 */
package org.zalvotix.vault.core

class CertificateMismatch(msg: String) : Exception(msg)
