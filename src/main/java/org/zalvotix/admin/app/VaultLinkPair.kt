package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * `librebackup app pair --json` on the backup server, for a pairing that stays open for an hour.
 */
internal suspend fun vaultLinkPair(controller: Controller, server: Server): RunResult =
    controller.caps.run(
        server,
        "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; " +
            "LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
            "\$S timeout 60 librebackup app pair --for 1h --json </dev/null 2>/dev/null\n",
        70,
    )
