package org.zalvotix.admin.ui

import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.zalvotix.Fresh
import org.zalvotix.ManagedServerRule
import org.zalvotix.Taps.button
import org.zalvotix.Taps.shows
import org.zalvotix.Taps.tap
import org.zalvotix.Taps.texts
import org.zalvotix.Taps.type
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.until
import stubs.launcher.Launcher

// The overview of a server's page, from the app's start, against the managed server's stand-in
// (stubs/sshserver), whose account has no sudo: the restart panel (26), shut down (27), the update
// sheet and the edit bar, the sheets the System chip and the Apps tile open, and the links and note sheets.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServerOverviewJobsTest {
    @get:Rule val stand = ManagedServerRule()
    private val c by lazy { Fresh.adminPastGates() }

    // 26: Server actions › Restart, confirmed, draws the restart panel until it ends in the code's message.
    @Test fun aRestartShowsItsPanelUntilClosed() {
        val a = stand.page(c)
        tap(a, "Server actions")
        tap(a, "Restart")
        tap(a, "Restart")
        // The stand-in is this machine: while apt runs on it (the app's own check of waiting updates
        // runs `apt-get -s upgrade`), the panel asks before it interrupts "a system update".
        until("the restart's end or its question") { Launcher.settle(100); c.restartPanel?.phase.let { it == RestartPhase.FAILED || it == RestartPhase.BUSY } }
        if (c.restartPanel?.phase == RestartPhase.BUSY) tap(a, "Restart anyway")
        shows(a, "This login can't restart the server without a password. Use a root login, or allow `systemctl reboot` with sudo.")
        tap(a, "Close")
        assertNull(c.restartPanel)
    }

    // 27: shut down, from the quick actions card's drop-down, asks for the server's name first.
    @Test fun shutDownAsksForTheNameAndEndsInTheCodesMessage() {
        val a = stand.page(c)
        tap(a, "More server actions")
        tap(a, "Shut down")
        type(a, 0, "box")
        tap(a, "Shut down")
        shows(a, "The server refused to shut down.")
    }

    // The card's Update opens the update sheet (the ⋯ menu offers "Update now" only where updates are
    // automatic, which the product's own tool reports); ⋯ › Edit layout is left with the edit bar's Done.
    @Test fun theUpdateSheetAndTheEditBarClose() {
        val a = stand.page(c)
        tap(a, "Server actions")
        tap(a, "Update")
        shows(a, "box has nothing waiting.")
        tap(a, "Close")
        assertNull(c.updateAll.one)
        tap(a, "More for box")
        tap(a, "Edit layout")
        assertEquals(c.servers.single().id, c.dashEditing)
        tap(a, "Done")
        assertNull(c.dashEditing)
    }

    // The System chip opens the details sheet; the Apps tile, shown for a server that runs the
    // product's tools, the apps sheet.
    @Test fun theSystemChipAndTheAppsTileOpenTheirSheets() {
        val a = stand.page(c, stand.entry().copy(runsZalvoTix = true))
        tap(a, "System information")
        tap(a, "Copy all details")
        shows(a, "Copied all details")
        tap(a, "Close")
        tap(a, "Apps & Users")
        // The apps sheet, last on screen: its title and the server's name, and no app that the stand-in lists.
        until("the apps sheet") { Launcher.settle(100); texts(a).takeLast(2) == listOf("Apps", "box") }
    }

    // "Add a note" opens the note's sheet; its text is kept, the tile then reads Notes: 1, and the app
    // started again shows it.
    @Test fun aNoteIsKeptAndIsThereAfterTheAppStartsAgain() {
        val a = stand.page(c)
        tap(a, "Add a note")
        type(a, 0, "Spare disk in rack 2")
        tap(a, "Save")
        until("the note's tile") { Launcher.settle(100); button(a, "Notes")?.config?.get(SemanticsProperties.Text)?.map { it.text } == listOf("Notes", "1") }
        Fresh.adminPastGates()
        val b = Launcher.start("admin")
        tap(b, "box")
        tap(b, "Notes")
        shows(b, "Spare disk in rack 2")
    }

    // "Add a link" opens the links' sheet; every typed address is refused (the blank pattern of
    // admin/ui/WebAddress.kt:7), so nothing is kept; with the row removed, Save keeps no link.
    @Test fun aLinksAddressIsRefusedWithTheSheetsMessage() {
        val a = stand.page(c)
        tap(a, "Add a link")
        type(a, 0, "Panel")
        type(a, 1, "https://panel.example")
        tap(a, "Save")
        shows(a, "One of these addresses isn't a web address, so nothing was saved.")
        assertEquals(emptyList<PanelLink>(), c.servers.single().links)
        tap(a, "Remove this link")
        tap(a, "Save")
        shows(a, "Links saved")
    }

    // 58: ⋯ › Rename, a new name and Preview lay out the plan of what changes before anything runs.
    @Test fun aRenamePreviewShowsWhatChanges() {
        val a = stand.page(c)
        tap(a, "More for box")
        tap(a, "Rename")
        type(a, 0, "web")
        tap(a, "Preview")
        shows(a, "What changes")
        shows(a, "box → web")
    }
}
