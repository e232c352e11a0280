/*
 * Names a Change's kind; Change.kind picks it by which of before and after is null.
 */
package org.zalvotix.admin.domains

enum class ChangeKind { ADD, CHANGE, REMOVE }
