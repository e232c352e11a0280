package org.zalvotix

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.launcher.Launcher

// Each app starts from the launcher activity that the manifest names, and shows its first screen.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    @Test fun theVaultOpensOnJoiningAServer() {
        Fresh.vault()
        val shown = Launcher.texts(Launcher.start("vault"))
        assertTrue(shown.toString(), "Join a server first" in shown)
    }

    @Test fun theAdminAppOpensOnItsWelcome() {
        Fresh.admin()
        val shown = Launcher.texts(Launcher.start("admin"))
        assertTrue(shown.toString(), "Welcome to ZalvoTix" in shown)
    }
}
