package org.zalvotix.admin.app

import org.zalvotix.admin.platform.SshConfigReader

/**
 * The [reader]'s `include` as a path-to-lines function.
 */
internal fun sshIncludeReference(reader: SshConfigReader): (String) -> List<String> =
    reader::include
