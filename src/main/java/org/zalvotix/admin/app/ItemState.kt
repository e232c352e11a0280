/*
 * Gives the four states an item may be in; it holds no logic.
 */
package org.zalvotix.admin.app

enum class ItemState { DONE, WAITING, ATTENTION, TODO }
