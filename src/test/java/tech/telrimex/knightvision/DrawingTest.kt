/*
 * Checks OverlayDrawView by rendering it and sampling pixels, and checks CalibrationView by
 * feeding it synthetic touch events and recording its callbacks. The 400 px board at (40, 150)
 * gives 50 px squares. Two suggestions with short principal variations are shared by the drawing
 * tests, and the second test turns display settings on and off through the shared prefs store.
 */
package tech.telrimex.knightvision

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawingTest {

    private val app = RuntimeEnvironment.getApplication()
    private val board = Rect(40, 150, 440, 550)
    private val best = StockfishClient.Suggestion("e2e4", "e2", "e4", "cp", 30, "green", pv = listOf("e2e4", "e7e5"))
    private val second = StockfishClient.Suggestion("d2d4", "d2", "d4", "cp", 20, "yellow", pv = listOf("d2d4"))

    /** Colours of the highlight frames' left edges (inset 8% of a 50 px square) on the given squares. */
    private fun frames(flipped: Boolean, vararg squares: String): List<Int> {
        val view = OverlayDrawView(app)
        view.updateSuggestions(listOf(best, second), board, flipped)
        val image = TestBoards.render(view)
        return squares.map { sq ->
            val col = if (flipped) 7 - (sq[0] - 'a') else sq[0] - 'a'
            val row = if (flipped) sq[1] - '1' else 8 - (sq[1] - '0')
            // 4 px is 8% of a 50 px square, landing on the frame's left edge; 25 px is the
            // square's vertical middle.
            image.getPixel(40 + col * 50 + 4, 150 + row * 50 + 25)
        }
    }

    @Test
    fun overlayDrawsBestAndSecondMoveOnTheirSquares() {
        // e7 and e5 come from the best move's reply, which is not drawn by default, and e3 is on
        // no move; 0 is a fully transparent pixel.
        assertEquals(listOf(Color.GREEN, Color.GREEN, Color.YELLOW, Color.YELLOW, 0, 0, 0),
            frames(false, "e2", "e4", "d2", "d4", "e7", "e5", "e3"))
        assertEquals(listOf(Color.GREEN, Color.GREEN, Color.YELLOW, 0), frames(true, "e2", "e4", "d2", "e3"))
    }

    @Test
    fun overlayHidesTheSecondMoveAndShowsTheThreatBySettings() {
        // Committed before frames builds and renders the view, so the settings are stored by then.
        app.getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("show2ndMove", false).putBoolean("showThreat", true).commit()
        // The second move's d2 disappears, and the best move's reply e7e5 appears in red.
        assertEquals(listOf(Color.GREEN, 0, Color.RED, Color.RED), frames(false, "e4", "d2", "e7", "e5"))
    }

    private fun CalibrationView.touch(action: Int, x: Float, y: Float) =
        onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    @Test
    fun calibrationMovesResizesAndSavesOrCancels() {
        val view = CalibrationView(app)
        view.setRect(Rect(100, 300, 500, 700))
        val saved = mutableListOf<Rect>()
        var cancelled = 0
        view.onRectSaved = { saved.add(Rect(it)) }
        view.onCancel = { cancelled++ }

        // A drag from inside the square moves it by (20, 30): (100,300,500,700) becomes
        // (120,330,520,730). The next tap, at y 880, is below the square's bottom of 730 and saves
        // it.
        view.touch(MotionEvent.ACTION_DOWN, 300f, 500f)
        view.touch(MotionEvent.ACTION_MOVE, 320f, 530f)
        view.touch(MotionEvent.ACTION_UP, 320f, 530f)
        view.touch(MotionEvent.ACTION_DOWN, 420f, 880f)
        assertEquals(listOf(Rect(120, 330, 520, 730)), saved)

        // The corner drag keeps a square, sized by the larger of the two moves.
        view.touch(MotionEvent.ACTION_DOWN, 515f, 725f)
        view.touch(MotionEvent.ACTION_MOVE, 615f, 745f)
        view.touch(MotionEvent.ACTION_UP, 615f, 745f)
        view.touch(MotionEvent.ACTION_DOWN, 520f, 980f)
        assertEquals(Rect(120, 330, 620, 830), saved.last())

        // Moving the corner by (-400, -400) shrinks the square to 200 px, (120,330,320,530). The
        // tap at x 150 is 30 px into it, in the left half, so it cancels.
        view.touch(MotionEvent.ACTION_DOWN, 615f, 825f)
        view.touch(MotionEvent.ACTION_MOVE, 215f, 425f)
        view.touch(MotionEvent.ACTION_UP, 215f, 425f)
        view.touch(MotionEvent.ACTION_DOWN, 150f, 680f)
        assertEquals(1, cancelled)
        // On a 200 px square the two zones split the width: the right half, under [SAVE], saves.
        view.touch(MotionEvent.ACTION_DOWN, 260f, 680f)
        assertEquals(listOf(Rect(120, 330, 520, 730), Rect(120, 330, 620, 830), Rect(120, 330, 320, 530)), saved)
    }
}
