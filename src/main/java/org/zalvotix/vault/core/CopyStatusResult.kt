/*
 * A closed set of outcomes. Ok wraps a parsed CopyStatus, Unusable carries an integer code, and
 * the three objects carry no data.
 */
package org.zalvotix.vault.core

sealed class CopyStatusResult {
    class Ok(val status: CopyStatus) : CopyStatusResult()

    class Unusable(val code: Int) : CopyStatusResult()

    object Refused : CopyStatusResult()

    object Unreachable : CopyStatusResult()

    object WrongCertificate : CopyStatusResult();
}
