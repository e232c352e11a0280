package org.zalvotix.admin.ui

import org.zalvotix.admin.model.PhoneApp

/** An app and where to install it from. [installUrl] may be null. */
class LoginApp(
    val app: PhoneApp,
    val installUrl: String?,
)
