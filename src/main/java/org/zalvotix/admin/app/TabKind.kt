/*
 * Lists the three kinds of tab: app, web and terminal.
 */
package org.zalvotix.admin.app

enum class TabKind { APP, WEB, TERMINAL }
