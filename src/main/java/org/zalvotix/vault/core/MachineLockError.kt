/*
 * Message-only exception MachineLock throws when locking or opening fails.
 */
package org.zalvotix.vault.core

class MachineLockError(msg: String) : Exception(msg)
