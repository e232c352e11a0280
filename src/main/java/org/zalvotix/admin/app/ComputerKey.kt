/*
 * Pairs a public key with its path and an optional record.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.PubKey

class ComputerKey(val path: String, val pub: PubKey, val record: KeyRecord?)
