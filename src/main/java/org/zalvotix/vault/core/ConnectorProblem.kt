/*
 * The two reasons a Failed open can carry: WRONG_MAIN or DAMAGED.
 */
package org.zalvotix.vault.core

enum class ConnectorProblem { WRONG_MAIN, DAMAGED }
