package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Koraci zamene lozinke diska: addkey -> provera da rade OBA ključa ->
 * čuvanje u LibreVault -> uklanjanje starog. Kad neki korak padne, nova
 * lozinka se skida sa diskova na koje je ušla, a ako to ne uspe, poruka kaže
 * gde je ostala.
 */
class DiskRenewRun(
    val server: String,
    /** Operacije nad diskovima: addkey/opens/removekey/čuvanje u LibreVault. */
    private val ops: DiskRenewOps,
    /** Diskovi na kojima se menja lozinka, redom kojim se obrađuju. */
    private val disks: List<LuksDisk>
) {
    /**
     * An empty disk list counts as one disk here, so the labels read "the disk".
     */
    private val many = disks.size > 1
    /**
     * For example, three disks give "3 disks", one disk titled "System disk" gives "system disk",
     * and no disks give "the disk".
     */
    private val names =
        if (many) "${disks.size} disks" else disks.firstOrNull()?.title?.replaceFirstChar { it.lowercase() }
            ?: "the disk"

    enum class State { WAITING, NOW, DONE, FAILED }
    class Step(val label: String) {
        var state by mutableStateOf(State.WAITING)
    }

    // Etikete drugog i trećeg koraka zavise od broja diskova.
    val steps = mutableStateListOf(
        Step("New 32-character password made"),
        Step("Added to $names (the old one still works)"),
        Step("New one opens ${if (many) "each disk" else "the disk"}"),
        Step("Kept in LibreVault"),
        Step("Old password removed"),
    )
    var running by mutableStateOf(false)
    var message by mutableStateOf("")
    var outcome by mutableStateOf(RenewOutcome.NONE)

    /** Nova lozinka je sačuvana i radi; stara je možda ostala na nekom disku. */
    val done get() = outcome == RenewOutcome.DONE || outcome == RenewOutcome.DONE_OLD_REMAINS
    /**
     * This stays false before the first run, because outcome starts as NONE.
     */
    val finished get() = !running && outcome != RenewOutcome.NONE

    /** Skida novu lozinku sa svih diskova u [touched]; greška pri skidanju se
     *  ne prekida, već se posle proverava šta disk stvarno otvara. Vraća diskove
     *  na kojima nova lozinka i dalje otvara ili stara više ne otvara. */
    private suspend fun rollback(oldPass: String, newPass: String, touched: List<LuksDisk>): List<LuksDisk> =
        touched.mapNotNull { disk ->
            runCatching { ops.removeKey(disk.dev, newPass, oldPass) }
            when {
                ops.opens(disk.dev, newPass) -> disk
                // This runs only once the new password no longer opens the disk. A disk the old
                // password can't open is reported even if removing the new one worked.
                !ops.opens(disk.dev, oldPass) -> disk
                else -> null
            }
        }

    /** Označava [step] kao neuspeo, vraća diskove iz [touched] na staru lozinku
     *  i u poruci sa uzrokom [why] javlja ishod. Uvek vraća `false`. */
    private suspend fun stop(step: Int, why: String, oldPass: String, newPass: String, touched: List<LuksDisk>): Boolean {
        // The rollback happens before the outcome is set, because the outcome depends on which
        // disks are left locked out.
        steps[step].state = State.FAILED
        val lockedOut = rollback(oldPass, newPass, touched)
        if (lockedOut.isEmpty()) {
            outcome = RenewOutcome.ROLLED_BACK
            message = "$why Nothing was changed: the old password still works."
            running = false
            return false
        }
        outcome = RenewOutcome.ROLLBACK_FAILED
        // Nova lozinka je ostala na disku, pa se čuva u LibreVault kao nedovršena da se ne izgubi.
        val vaulted = ops.saveVault(newPass, "generated", true)
        val esc = lockedOut.joinToString(" and ") { it.title.replaceFirstChar { t -> t.lowercase() } }
        val ending = if (vaulted)
            "The new password is kept in LibreVault as an unfinished one, so nothing is lost."
        else
            "The new password couldn't be kept in LibreVault either, so it is lost. Press Look again to find and remove the extra password."
        message = "$why Undoing the change didn't work on $esc: the new password may still be there, " +
                "or the old password may no longer open it. $ending"
        running = false
        return false
    }

    /**
     * Izvodi sve korake redom. Vraća `true` kada je nova lozinka dodata,
     * proverena i sačuvana (i kad stara ostane na nekom disku), a `false`
     * kada je rad stao i izvršen povratak.
     */
    suspend fun go(oldPass: String, newPass: String): Boolean {
        // Clearing outcome keeps finished false until this run ends.
        running = true; message = ""
        outcome = RenewOutcome.NONE
        // The step indices used below (1 to 4) must match the order of the steps list. Step 0 is
        // done at once because the new password is passed in already made.
        steps[0].state = State.DONE; steps[1].state = State.NOW
        // Disk se beleži pre addKey, pa povratak obuhvata i disk na kom je addkey pao.
        val added = mutableListOf<LuksDisk>()
        // firstOrNull stops at the first disk whose addKey fails, so later disks never get the new
        // password and need no rollback.
        disks.firstOrNull {
            added += it
            !ops.addKey(it.dev, oldPass, newPass)
        }?.let { failed ->
            val fail = "The new password couldn't be added to ${failed.title.replaceFirstChar { it.lowercase() }}."
            return stop(1, fail, oldPass, newPass, added)
        }
        steps[1].state = State.DONE; steps[2].state = State.NOW
        // Na svakom disku moraju da rade i nova i stara lozinka.
        for (disk in disks) {
            if (!ops.opens(disk.dev, newPass))
                // By this point every disk is in added, so any failure here rolls back all of
                // them.
                return stop(2, "The new password didn't open ${disk.title.replaceFirstChar { it.lowercase() }}.", oldPass, newPass, added)
            if (!ops.opens(disk.dev, oldPass))
                return stop(2, "The old password stopped opening ${disk.title.replaceFirstChar { it.lowercase() }}.", oldPass, newPass, added)
        }
        steps[2].state = State.DONE; steps[3].state = State.NOW
        // The final argument is false here, so the entry is not marked unfinished, unlike the save
        // in stop.
        if (!ops.saveVault(newPass, "generated", false))
            return stop(3, "The new password couldn't be kept in LibreVault.", oldPass, newPass, added)
        steps[3].state = State.DONE; steps[4].state = State.NOW
        // Novi radi i sačuvan je. Starog skidamo sa svakog diska; diskovi na kojima
        // to nije uspelo se prijavljuju.
        val stuck = disks.filter { !ops.removeKey(it.dev, oldPass, newPass) }
        // The run still returns true and counts as done, because the new password works and is
        // stored.
        if (stuck.isNotEmpty()) {
            // Ovo nije neuspeh: nova lozinka radi i sačuvana je.
            steps[4].state = State.FAILED
            message = "The new password is saved and works. The old one is still on " +
                    "${stuck.joinToString(" and ") { it.title.replaceFirstChar { t -> t.lowercase() } }} too: remove it later."
            outcome = RenewOutcome.DONE_OLD_REMAINS
            running = false
            return true
        }
        steps[4].state = State.DONE
        outcome = RenewOutcome.DONE
        running = false
        return true
    }
}
