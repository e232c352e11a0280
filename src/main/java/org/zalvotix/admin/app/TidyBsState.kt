/*
 * Six states, from NONE and WAITING through WORKING to DONE, OLD or FAILED.
 */
package org.zalvotix.admin.app

enum class TidyBsState { NONE, WAITING, WORKING, DONE, OLD, FAILED }
