package org.zalvotix.admin.app

/** One step auto setup can take on a server, in the order [AutoSetupHub] runs them. */
enum class AutoStep { LOGIN, LIBREVAULT, STANDBY, ROOT, UNLOCK, JOIN_BACKUP }
