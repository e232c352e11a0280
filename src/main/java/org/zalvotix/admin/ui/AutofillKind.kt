package org.zalvotix.admin.ui

/**
 * Which autofill semantic a field carries: [PASSWORD] / [NEW_PASSWORD] for password
 * fields, [EMAIL] for the email box. A filled value is handed to `onFill`.
 */
enum class AutofillKind { PASSWORD, NEW_PASSWORD, EMAIL }
