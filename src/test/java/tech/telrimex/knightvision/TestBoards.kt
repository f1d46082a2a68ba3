package tech.telrimex.knightvision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import kotlin.math.abs
import org.robolectric.Shadows.shadowOf

/** Screens with a board drawn by the tests: plain shapes per piece type, white and black. */
object TestBoards {
    const val LIGHT = 0xFFF0D9B5.toInt()
    const val DARK = 0xFFB58863.toInt()
    val START = listOf("rnbqkbnr", "pppppppp", "........", "........", "........", "........", "PPPPPPPP", "RNBQKBNR")

    /** Rows from rank 8 down; a flipped board shows rank 1 at the top and the h-file on the left. */
    fun screen(rows: List<String>, flipped: Boolean = false, left: Int = 40, top: Int = 150, size: Int = 400,
               width: Int = 480, height: Int = 800): IntArray {
        val pixels = IntArray(width * height) { if (it < width * 80) 0xFF3366CC.toInt() else 0xFF303030.toInt() }
        val cell = size / 8
        for (y in top until top + size) for (x in left until left + size) {
            val r = (y - top) / cell
            val c = (x - left) / cell
            val piece = if (flipped) rows[7 - r][7 - c] else rows[r][c]
            val dx = ((x - left) % cell + 0.5f) / cell - 0.5f
            val dy = ((y - top) % cell + 0.5f) / cell - 0.5f
            pixels[y * width + x] = when {
                piece != '.' && inShape(piece.lowercaseChar(), dx, dy) ->
                    if (piece.isUpperCase()) 0xFFFFFFFF.toInt() else 0xFF141414.toInt()
                (r + c) % 2 == 0 -> LIGHT
                else -> DARK
            }
        }
        return pixels
    }

    fun bitmap(rows: List<String>, flipped: Boolean = false): Bitmap =
        Bitmap.createBitmap(screen(rows, flipped), 480, 800, Bitmap.Config.ARGB_8888)

    private fun inShape(type: Char, dx: Float, dy: Float): Boolean = when (type) {
        'p' -> dx * dx + dy * dy < 0.12f * 0.12f
        'n' -> dy > -0.2f && dy < 0.2f && abs(dx) < (dy + 0.2f) / 2
        'b' -> abs(dx) + abs(dy) < 0.2f
        'r' -> abs(dx) < 0.2f && abs(dy) < 0.2f
        'q' -> dx * dx + dy * dy < 0.2f * 0.2f
        else -> (abs(dx) < 0.06f && abs(dy) < 0.2f) || (abs(dy) < 0.06f && abs(dx) < 0.2f)
    }

    /** Renders a view (graphics mode NATIVE) at the given size. */
    fun render(view: View, width: Int = 480, height: Int = 800): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Idles the main looper until the condition holds, for work that other threads post to it. */
    fun waitUntil(condition: () -> Boolean) {
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        throw AssertionError("condition not reached")
    }
}
