/*
 * Exposes the system wall clock as a function returning epoch milliseconds.
 */
package org.zalvotix.vault.ui

private object CurrentTimeMillis : () -> Long by System::currentTimeMillis
