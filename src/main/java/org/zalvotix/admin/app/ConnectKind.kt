/*
 * Three connect kinds: not needed, or one of two relay forms.
 */
package org.zalvotix.admin.app

enum class ConnectKind { NOT_NEEDED, LP_RELAY, OWN_RELAY }
