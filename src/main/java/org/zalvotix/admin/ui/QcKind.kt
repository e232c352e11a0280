package org.zalvotix.admin.ui

/** What kind of effect a quick command has. */
enum class QcKind { READ, SECRET, CHANGE, DANGER }
