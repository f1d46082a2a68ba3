/*
 * Drives MainActivity through create, start and resume under Robolectric with native graphics, so
 * its views are measured and laid out and the decor view can be drawn into a real bitmap. It
 * asserts nothing; it only writes the image and prints lines.
 */
package tech.telrimex.knightvision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in its host (Robolectric) as Android starts it, with StockfishClient
 * pointed at the analysis server stand-in, renders the main screen to target/main-screen.png and
 * prints the status line. Run: mvn -B test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        // Called before the activity is built, so the server is in place before any of the
        // activity's code runs.
        println("Analysis server stand-in: " + TestServer.use())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = activity.window.decorView
        // At 360x640 dp and xhdpi (2x), the laid-out decor view gives a 720x1280 px bitmap.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Main screen: target/main-screen.png")
        println(activity.findViewById<TextView>(R.id.tvStatus).text)
    }
}
