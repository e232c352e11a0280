package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.install.StepStatus

/** The icon of a setup step, by its id; a plain list mark for an id it doesn't know. */
fun stepIconOf(id: String): ImageVector = when (id) {
    "reach" -> LpIcons.wifi
    "key", "devicekey" -> LpIcons.key
    "keyhygiene" -> LpIcons.broom
    "encrypt" -> LpIcons.lock
    "unlock", "unlocksaved" -> LpIcons.unlock
    "bsinstall", "backups" -> LpIcons.hardDrive
    "install", "reinstall" -> LpIcons.download
    "pair", "connect" -> LpIcons.link
    "harden" -> LpIcons.shield
    "sshvpn", "vpnsaved" -> LpIcons.libreVpn
    "webaddress", "domain", "dnsrecords" -> LpIcons.globe
    "hostco", "domainco", "company" -> LpIcons.server
    "devices" -> LpIcons.phone
    "look" -> LpIcons.appearance
    "buy" -> LpIcons.card
    "pick" -> LpIcons.list
    "lpready" -> LpIcons.checkCircle
    else -> LpIcons.list
}

/** The colour a step's state is drawn in: green done, red wrong, amber found or to do, grey skipped. */
fun stateTint(status: StepStatus): Color = when (status) {
    is StepStatus.Done -> Lp.green
    is StepStatus.Wrong -> Lp.red
    is StepStatus.Found -> Lp.amber
    StepStatus.ToDo -> Lp.amber
    StepStatus.Skipped -> Lp.muted
}

/** The mark at the end of a step's row, one per state. */
fun stateIcon(status: StepStatus): ImageVector = when (status) {
    is StepStatus.Done -> LpIcons.checkCircle
    is StepStatus.Wrong -> LpIcons.alert
    is StepStatus.Found -> LpIcons.info
    StepStatus.ToDo -> LpIcons.chevronRight
    StepStatus.Skipped -> LpIcons.skip
}
