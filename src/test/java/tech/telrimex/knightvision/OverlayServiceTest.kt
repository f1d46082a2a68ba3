/*
 * Drives OverlayService through its real start intent with a fabricated capture token, then
 * inspects the windows it adds through the shadow window manager. Tests click HUD buttons and call
 * onFrame directly on the test thread with rendered board bitmaps, idling the main looper so
 * posted status updates and window changes land before each check.
 * PieceRecognizer.resetStateForTesting runs before every test.
 */
package tech.telrimex.knightvision

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import tech.telrimex.knightvision.vision.PieceRecognizer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OverlayServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE)

    @Before
    fun reset() = PieceRecognizer.resetStateForTesting()

    /** The capture result as the system hands it: a binder of the (hidden) IMediaProjection. */
    private fun captureData(): Intent {
        val type = Class.forName("android.media.projection.IMediaProjection")
        val binder = Binder()
        // The proxy reports the token as valid, echoes the flags passed to
        // applyVirtualDisplayFlags and returns the binder; any other method gets false, 0 or null
        // by return type.
        val projection = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            when (method.name) {
                "isValid", "canProjectVideo", "canProjectSecureVideo" -> true
                "applyVirtualDisplayFlags" -> args[0]
                "asBinder" -> binder
                else -> when (method.returnType) {
                    Boolean::class.javaPrimitiveType -> false
                    Int::class.javaPrimitiveType -> 0
                    else -> null
                }
            }
        }
        // attachInterface makes the binder hand back this proxy as its local interface, so the
        // framework uses it directly without a remote call.
        binder.attachInterface(projection as IInterface, type.name)
        // Stored under the extra key the framework reads, so getMediaProjection in startSession
        // builds a projection instead of returning null.
        return Intent().putExtras(Bundle().apply {
            putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder)
        })
    }

    private fun start(): ServiceController<OverlayService> {
        val intent = Intent(app, OverlayService::class.java).setAction("ACTION_START")
            .putExtra("EXTRA_RESULT_CODE", Activity.RESULT_OK).putExtra("EXTRA_RESULT_DATA", captureData())
        // create and startCommand run onCreate and then onStartCommand with startId 1; idling the
        // looper applies the status posts.
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1)
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun windows(): List<View> {
        shadowOf(Looper.getMainLooper()).idle()
        val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // These are the views currently added through the WindowManager.
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
    }

    /**
     * firstNotNullOf searches every window; only the HUD holds these ids.
     */
    private fun hudText(id: Int) = windows().firstNotNullOf { it.findViewById<TextView>(id) }.text.toString()

    private fun click(id: Int) = windows().firstNotNullOf { it.findViewById<Button>(id) }.performClick()

    @Test
    fun sessionShowsTheBestMoveOfACapturedStartPosition() {
        TestServer.use()
        val service = start()
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        // The drawing layer and the HUD.
        assertEquals(2, windows().size)
        val overlay = windows().filterIsInstance<OverlayDrawView>().single()

        // If the first frame started analysis, the second returns early because analyzing is set
        // or its FEN matches, so only one request goes out.
        service.get().onFrame(TestBoards.bitmap(TestBoards.START))
        service.get().onFrame(TestBoards.bitmap(TestBoards.START))
        TestBoards.waitUntil { hudText(R.id.tvBestMove).isNotEmpty() }
        assertEquals("Analysis shown", hudText(R.id.tvEngineStatus))
        assertTrue(hudText(R.id.tvSecondMove).startsWith("2nd: "))

        // The best move's from-square carries the green frame: its left edge, inset 8% of 50 px.
        val from = hudText(R.id.tvBestMove).removePrefix("Best: ").substring(0, 2)
        // Same mapping as DrawingTest: the rendered board sits at (40, 150) with 50 px squares, so
        // e2 gives (244, 475).
        val x = 40 + (from[0] - 'a') * 50 + 4
        val y = 150 + (8 - (from[1] - '0')) * 50 + 25
        assertEquals(Color.GREEN, TestBoards.render(overlay).getPixel(x, y))
    }

    @Test
    fun pausedFramesAreIgnored() {
        val service = start()
        click(R.id.btnPauseResume)
        assertEquals("Resume", hudText(R.id.btnPauseResume))
        assertEquals("Paused", hudText(R.id.tvEngineStatus))
        // A blank 480x800 bitmap holds no board.
        val blank = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        service.get().onFrame(blank)
        // onFrame returns at the pause check, so the status does not change.
        assertEquals("Paused", hudText(R.id.tvEngineStatus))

        click(R.id.btnPauseResume)
        service.get().onFrame(blank)
        assertEquals("No board found", hudText(R.id.tvEngineStatus))
    }

    @Test
    fun opponentsTurnIsNotAnalysedUnderMyTurnOnly() {
        // myColor 2 makes black "mine", so with white to move in the start position both frames
        // take the opponent's-turn return and no analysis runs.
        prefs.edit().putInt("showTurn", 0).putInt("myColor", 2).commit()
        val service = start()
        service.get().onFrame(TestBoards.bitmap(TestBoards.START))
        service.get().onFrame(TestBoards.bitmap(TestBoards.START))
        assertEquals("Opponent's turn", hudText(R.id.tvEngineStatus))
        assertEquals("", hudText(R.id.tvBestMove))
    }

    @Test
    fun calibrationSaveStoresTheSquare() {
        start()
        click(R.id.btnCalibrate)
        val calibration = windows().filterIsInstance<CalibrationView>().single()
        // Invoking the callback directly skips the touch handling; the rectangle is stored in
        // flattenToString's space-separated form.
        calibration.onRectSaved!!.invoke(android.graphics.Rect(10, 20, 410, 420))
        assertEquals("10 20 410 420", prefs.getString("calibratedRect", null))
        assertTrue(windows().none { it is CalibrationView })
    }

    @Test
    fun stopRemovesEveryWindowAndStopsTheService() {
        val service = start()
        click(R.id.btnCalibrate)
        // Three windows: the drawing layer, the HUD and the open calibration.
        assertEquals(3, windows().size)
        // withIntent swaps the intent for this second command, startId 2.
        service.withIntent(Intent(app, OverlayService::class.java).setAction("ACTION_STOP")).startCommand(0, 2)
        assertTrue(windows().isEmpty())
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
    }
}
