package org.zalvotix.admin.app

/** Where the move window is. */
enum class MovePhase { REVIEW, WORKING, CONFIRM_ORDER, SET_NAMESERVERS, DONE, NEEDS_COMPANY_PAGE, NEEDS_LINK, FAILED }
