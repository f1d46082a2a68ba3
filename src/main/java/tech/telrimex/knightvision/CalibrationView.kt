package tech.telrimex.knightvision

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import kotlin.math.min

class CalibrationView(context: Context) : View(context) {

    private var currentRect = Rect(100, 300, 900, 1100)
    private val paint = Paint().apply {
        color = Color.CYAN
        style = Paint.Style.STROKE
        strokeWidth = 10f
    }
    private val cornerPaint = Paint().apply {
        color = Color.RED
        style = Paint.Style.FILL
    }
    private val textPaint = Paint().apply {
        color = Color.WHITE
        textSize = 50f
        setShadowLayer(5f, 0f, 0f, Color.BLACK)
    }

    private val CORNER_SIZE = 60f
    private var touchMode = 0 // 0 = none, 1 = move, 2 = resize
    private var lastTouchX = 0f
    private var lastTouchY = 0f

    var onRectSaved: ((Rect) -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    fun setRect(rect: Rect) {
        val side = min(rect.width(), rect.height())
        currentRect = Rect(rect.left, rect.top, rect.left + side, rect.top + side)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Check if pressing bottom-right resize corner
                if (x >= currentRect.right - CORNER_SIZE * 2 && x <= currentRect.right + CORNER_SIZE * 2 &&
                    y >= currentRect.bottom - CORNER_SIZE * 2 && y <= currentRect.bottom + CORNER_SIZE * 2) {
                    touchMode = 2
                } else if (currentRect.contains(x.toInt(), y.toInt())) {
                    touchMode = 1
                } else {
                    // Check if pressing cancel/save buttons text area below the frame
                    if (y > currentRect.bottom + 100 && y < currentRect.bottom + 200) {
                        if (x > currentRect.left && x < min(currentRect.left + 300, currentRect.centerX())) {
                            onCancel?.invoke() // Pressing Cancel
                        } else if (x > maxOf(currentRect.right - 300, currentRect.centerX()) && x < currentRect.right) {
                            onRectSaved?.invoke(currentRect) // Pressing Save
                        }
                    }
                }
                lastTouchX = x
                lastTouchY = y
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = (x - lastTouchX).toInt()
                val dy = (y - lastTouchY).toInt()
                if (touchMode == 1) {
                    // Move rectangle
                    currentRect.offset(dx, dy)
                    invalidate()
                } else if (touchMode == 2) {
                    // Resize rectangle (maintain perfect square)
                    val delta = maxOf(dx, dy)
                    val newSize = maxOf(200, currentRect.width() + delta)
                    currentRect.right = currentRect.left + newSize
                    currentRect.bottom = currentRect.top + newSize
                    invalidate()
                }
                lastTouchX = x
                lastTouchY = y
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchMode = 0
            }
        }
        return super.onTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw semi-transparent overlay background shadowing rest of screen
        canvas.drawColor(Color.parseColor("#80000000")) // 50% black transparency

        // Draw the chessboard frame
        canvas.drawRect(currentRect, paint)

        // Draw 8x8 boundary subdivisions
        val sliceSize = currentRect.width() / 8f
        paint.strokeWidth = 2f
        for (i in 1 until 8) {
            canvas.drawLine(
                currentRect.left + i * sliceSize,
                currentRect.top.toFloat(),
                currentRect.left + i * sliceSize,
                currentRect.bottom.toFloat(),
                paint
            )
            canvas.drawLine(
                currentRect.left.toFloat(),
                currentRect.top + i * sliceSize,
                currentRect.right.toFloat(),
                currentRect.top + i * sliceSize,
                paint
            )
        }
        paint.strokeWidth = 10f

        // Draw resize corner handle
        canvas.drawRect(
            currentRect.right - CORNER_SIZE,
            currentRect.bottom - CORNER_SIZE,
            currentRect.right.toFloat(),
            currentRect.bottom.toFloat(),
            cornerPaint
        )

        // Draw info instructions
        canvas.drawText("Drag center to move. Drag red corner to resize.", 50f, 100f, textPaint)
        canvas.drawText("[CANCEL]", currentRect.left.toFloat(), currentRect.bottom + 150f, textPaint)
        canvas.drawText("[SAVE]", currentRect.right - 200f, currentRect.bottom + 150f, textPaint)
    }
}
