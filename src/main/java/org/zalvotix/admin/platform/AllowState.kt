/*
 * Four fixed allow states; NONE has ordinal zero, and DECLINED and REFUSED are separate values.
 */
package org.zalvotix.admin.platform

enum class AllowState { NONE, WAITING, DECLINED, REFUSED }
