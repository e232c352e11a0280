package org.zalvotix.admin.ui

/**
 * Human names for apps ("LibreVault", not "librevault").
 */
object AppNames {
    private val libre = mapOf(
        "librevault" to "LibreVault",
        "librevpn" to "LibreVPN",
        "libresync" to "LibreSync",
        "librepost" to "LibrePost",
        "libremoney" to "LibreMoney",
        "librebackup" to "LibreBackup",
    )

    /**
     * Fallback examples: "my-app" becomes "My App", plain "libre" becomes "Libre", and an empty id
     * gives "".
     */
    fun of(id: String): String {
        // A title from AppIcons wins over both the table and the derived names below.
        AppIcons.title(id)?.let { return it }
        libre[id]?.let { return it }
        // `libre…` ids not in the table are named as the LibreX family: "librelink"
        // is LibreLink, not Librelink. Only single-word ids with no '-' or '_' count.
        if (id.length > 5 && id.startsWith("libre") && '-' !in id && '_' !in id) {
            return "Libre" + id.removePrefix("libre").replaceFirstChar { it.uppercase() }
        }
        // Unknown ids get capitalised words rather than the raw id.
        return id.split('-', '_', ' ').filter { it.isNotEmpty() }
            .joinToString(" ") { it.replaceFirstChar(Char::uppercase) }
    }
}
