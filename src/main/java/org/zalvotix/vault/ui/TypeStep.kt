/*
 * Steps that a typing sequence is built from: text, Tab, Enter and a timed pause.
 */
package org.zalvotix.vault.ui

sealed class TypeStep {
    class Text(val text: String) : TypeStep()
    object Tab : TypeStep()
    object Enter : TypeStep()
    class Pause(val ms: Int) : TypeStep()
}
