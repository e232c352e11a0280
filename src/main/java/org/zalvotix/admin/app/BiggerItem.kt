package org.zalvotix.admin.app

/**
 * One space-saving item on the server, with its size, the possible saving and a reason.
 * canDo tells whether the app can do it from here.
 */
class BiggerItem(
    val id: String,
    val title: String,
    val line: String,
    val bytes: Long,
    val why: String,
    val savingBytes: Long,
    val suggestedDaily: Int,
    val hasCopyElsewhere: Boolean,
    val canDo: Boolean = false,
    val blockedWhy: String = "",
    val auto: Boolean = false,
    val autoSetting: String = "",
    val keepSetting: String = "",
    val keepNewest: Int = 0,
    val mode: String = "",
    val setting: String = "",
    val keepUnit: String = "",
) {
    /**
     * Derived on each read and independent of canDo; autoSetting must pass DiskCli.settingKey.
     */
    val canSwitch: Boolean get() = DiskCli.settingKey(autoSetting)
    /**
     * A valid key alone is not enough; keepNewest at its default 0 disables keeping.
     */
    val canKeep: Boolean get() = DiskCli.settingKey(keepSetting) && keepNewest > 0
}
