/*
 * Turns a disk's map name, or else its device path, into a readable title.
 */
package org.zalvotix.admin.app

/** A LUKS-encrypted disk. */
class LuksDisk(val dev: String, val keyFile: String?, val mapName: String?) {
    private val pretty = mapName.orEmpty()
        .replace(Regex("[_-]?crypt(ed)?$", RegexOption.IGNORE_CASE), "")
        .replace('_', ' ').replace('-', ' ').trim()

    /**
     * A map name of home_crypt gives "The home disk", while sdb_crypt looks like a device name, so
     * /dev/sdb gives "Disk sdb".
     */
    val title get() =
        if (pretty.isNotBlank() && !pretty.matches(Regex("(sd|vd|hd|xvd|nvme|mmcblk|dm).*", RegexOption.IGNORE_CASE)))
            "The $pretty disk" else "Disk ${dev.substringAfterLast('/')}"

}
