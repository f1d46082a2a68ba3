/*
 * Outlines suggested chess moves as rectangles over a board area on screen. updateSuggestions
 * stores the suggestion list, the board's screen rectangle and its orientation, then asks for a
 * redraw. onDraw draws nothing until a board rectangle is set and at least one suggestion exists.
 * It can outline the opponent's expected reply, then outlines each suggestion's two squares in a
 * colour picked from its color tag. drawMove turns a square name into a board cell and mirrors
 * both axes when the board is flipped.
 */
package tech.telrimex.knightvision

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

class OverlayDrawView(context: Context) : View(context) {

    private var suggestions: List<StockfishClient.Suggestion> = emptyList()
    private var boardRect: Rect? = null
    private var isFlipped: Boolean = false

    private val bestPaint = Paint().apply {
        color = Color.GREEN
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }

    private val secondPaint = Paint().apply {
        color = Color.YELLOW
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }

    private val threatPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }

    fun updateSuggestions(
        suggestions: List<StockfishClient.Suggestion>,
        boardRect: Rect,
        isFlipped: Boolean
    ) {
        this.suggestions = suggestions
        this.boardRect = boardRect
        this.isFlipped = isFlipped
        // Without invalidate the new suggestions would stay undrawn until something else triggers
        // a redraw.
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val rect = boardRect ?: return
        if (suggestions.isEmpty()) return

        // The board is split into an 8x8 grid, so an 800 px wide board gives 100 px columns.
        val squareWidth = rect.width() / 8f
        val squareHeight = rect.height() / 8f

        // The toggles are read on every draw, so a changed setting shows up on the next redraw.
        val prefs = context.getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE)
        val showThreat = prefs.getBoolean("showThreat", false)
        val show2nd = prefs.getBoolean("show2ndMove", true)

        val bestMove = suggestions.firstOrNull()
        if (showThreat && bestMove != null) {
            // The second move of the principal variation is the opponent's expected reply
            val opponentReply = bestMove.pv.getOrNull(1) ?: ""
            // Only the first four characters are used, so "e7e5" outlines e7 and e5, and any
            // longer suffix is ignored.
            if (opponentReply.length >= 4) {
                val from = opponentReply.substring(0, 2)
                val to = opponentReply.substring(2, 4)
                drawMove(canvas, from, rect, squareWidth, squareHeight, threatPaint)
                drawMove(canvas, to, rect, squareWidth, squareHeight, threatPaint)
            }
        }

        for ((index, item) in suggestions.withIndex()) {
            // The paint is chosen before the filters below, so a tag other than green, yellow or
            // red gets the red paint and is always drawn.
            val paint = when (item.color) {
                "green" -> bestPaint
                "yellow" -> secondPaint
                else -> threatPaint
            }

            if (item.color == "yellow" && !show2nd) continue
            if (item.color == "red" && !showThreat) continue

            drawMove(canvas, item.from, rect, squareWidth, squareHeight, paint)
            drawMove(canvas, item.to, rect, squareWidth, squareHeight, paint)
        }
    }

    private fun drawMove(
        canvas: Canvas,
        square: String,
        boardRect: Rect,
        squareWidth: Float,
        squareHeight: Float,
        paint: Paint
    ) {
        // Names that are not exactly two characters are skipped, but out-of-range letters or
        // digits are not checked.
        if (square.length != 2) return

        val file = square[0] - 'a'
        // For "e2", file is 4 and rank is 6, counted from the top. When flipped this becomes
        // column 3, row 1.
        val rank = 8 - (square[1] - '0')

        val itemX = if (isFlipped) 7 - file else file
        val itemY = if (isFlipped) 7 - rank else rank

        val left = boardRect.left + itemX * squareWidth
        val top = boardRect.top + itemY * squareHeight
        val right = left + squareWidth
        val bottom = top + squareHeight

        // An 8% inset on each side keeps the outlines of neighbouring squares from touching.
        val paddingX = squareWidth * 0.08f
        val paddingY = 0.08f * squareHeight

        canvas.drawRect(
            left + paddingX,
            top + paddingY,
            right - paddingX,
            bottom - paddingY,
            paint
        )
    }
}
