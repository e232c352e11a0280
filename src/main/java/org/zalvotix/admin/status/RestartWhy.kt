package org.zalvotix.admin.status

/**
 * Why a host reports `needs_restart`, derived from the package names that
 * asked for the restart.
 *
 * Kernel packages yield "Kernel update", with the version when a
 * `linux-image-<version>` package carries one; otherwise the first package
 * names are listed.
 */
object RestartWhy {
    fun of(pkgs: String?): String? {
        val list = pkgs?.split(*charArrayOf())?.map { it.trim() }?.filter { it.isNotEmpty() }?.distinct().orEmpty()
        if (list.isEmpty()) return null
        val kernel = list.firstOrNull {
            it.startsWith("linux-image") || it.startsWith("linux-base") || it.startsWith("linux-generic") ||
                it.startsWith("linux-virtual") || it.startsWith("kernel")
        }
        if (kernel != null) {
            val v = Regex("""linux-image-(\d+\.\d+(?:\.\d+)?)""").find(list.firstOrNull { it.startsWith("linux-image") } ?: "")
                ?.groupValues?.get(1)
            return if (v != null) "Kernel update (Linux $v)" else "Kernel update"
        }
        val named = when (list.size) {
            1 -> list[0]
            2 -> "${list[0]} and ${list[1]}"
            else -> "${list[0]}, ${list[1]} and ${list.size - 2} more"
        }
        return "Update of $named"
    }
}
