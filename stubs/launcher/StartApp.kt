// Stand-in for tapping an app's icon on a phone: the README's start command for each app.
//   mvn -B test -Dtest=StartApp -Dapp=vault -Dpng=vault.png
//   LP_DEMO=1 mvn -B test -Dtest=StartApp -Dapp=admin -Dpng=admin.png
package stubs.launcher

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app named by -Dapp (vault or admin) on a phone-sized screen and writes what it shows to -Dpng. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        val app = System.getProperty("app") ?: "vault"
        val activity = Launcher.start(app)
        Launcher.settle(System.getProperty("settle")?.toLongOrNull() ?: 5_000)
        val png = File(System.getProperty("png") ?: "$app.png")
        Launcher.png(activity, png)
        println("$app shows: " + Launcher.texts(activity).joinToString(" | "))
        println("wrote ${png.absolutePath}")
    }
}
