/*
 * Mirrors the screen through MediaProjection into an ImageReader, turns each captured frame into a
 * bitmap on a background HandlerThread and passes it to onFrame, which finds the board, reads the
 * pieces into a FEN and sends it to StockfishClient from an IO coroutine. Results come back on the
 * main thread, where OverlayDrawView draws them and the HUD window shows the moves and a status
 * dot. The HUD's pause, hide and calibrate controls change the volatile flags and saved rectangle
 * that onFrame reads on the frame thread. ACTION_START must come before any frame arrives.
 * ACTION_STOP, or the projection's own stop callback, tears down the display, the reader, the
 * thread and every overlay window.
 */
package tech.telrimex.knightvision

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tech.telrimex.knightvision.databinding.HudViewBinding
import tech.telrimex.knightvision.vision.BoardLocator
import tech.telrimex.knightvision.vision.PieceRecognizer

/**
 * It cannot be bound, so every command arrives as a start intent carrying an action string.
 */
class OverlayService : Service() {

    private lateinit var prefs: SharedPreferences
    private lateinit var windowManager: WindowManager
    /**
     * Main-thread handler through which the frame thread and coroutines reach the views.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Capture pipeline: these are set only after startSession gets a projection, and stopSession
     * releases each one and sets it back to null.
     */
    private var mediaProjection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var imageReader: ImageReader? = null
    private var frameThread: HandlerThread? = null

    private var overlayView: OverlayDrawView? = null
    private var hud: HudViewBinding? = null
    /**
     * Non-null exactly while the calibration window is added, which is what openCalibration checks
     * before adding another.
     */
    private var calibrationView: CalibrationView? = null

    /**
     * Volatile because button clicks and coroutine results write these on the main thread while
     * onFrame reads them on the frame thread.
     */
    @Volatile private var paused = false
    @Volatile private var licenseMissing = false
    /**
     * analyzing allows only one request at a time; lastAnalyzedFen stops an unchanged position
     * from being sent again.
     */
    @Volatile private var analyzing = false
    @Volatile private var lastAnalyzedFen: String? = null
    /**
     * Last rectangle onFrame used, offered to the calibration window as its starting square.
     */
    @Volatile private var boardRect: Rect? = null

    private val CHANNEL_ID = "knightvision_overlay"
    private val NOTIFICATION_ID = 1

    // Status dot colours: analysis shown, waiting, error, paused
    private val COLOR_SHOWN = Color.GREEN
    private val COLOR_WAITING = Color.YELLOW
    private val COLOR_ERROR = Color.RED
    private val COLOR_PAUSED = Color.GRAY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("KnightVisionPrefs", Context.MODE_PRIVATE)
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    /**
     * A null or unknown action does nothing; START_NOT_STICKY means the system does not restart
     * the service with a null intent after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "ACTION_START" -> startSession(intent)
            "ACTION_STOP" -> stopSession()
        }
        return START_NOT_STICKY
    }

    private fun startSession(intent: Intent) {
        val channel = NotificationChannel(CHANNEL_ID, "KnightVision overlay", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("KnightVision")
            .setContentText("Reading the board on screen")
            .setSmallIcon(android.R.drawable.ic_menu_view)
            .build()
        // The foreground service is started before getMediaProjection is called, because recent
        // platform versions require a running media-projection foreground service for that call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        // The untyped getParcelableExtra works on every API level, hence the suppression.
        @Suppress("DEPRECATION")
        val data = intent.getParcelableExtra<Intent>("EXTRA_RESULT_DATA")
        val resultCode = intent.getIntExtra("EXTRA_RESULT_CODE", 0)
        val manager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        // Missing data or a refused token leaves projection null, and the session is torn down
        // straight away.
        val projection = data?.let { manager.getMediaProjection(resultCode, it) }
        if (projection == null) {
            stopSession()
            return
        }
        mediaProjection = projection
        // Stopping capture from the system side ends the session through the same path as
        // ACTION_STOP.
        projection.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() {
                stopSession()
            }
        }, mainHandler)

        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        // Frames are decoded on their own thread so the main thread stays free for the overlays.
        val thread = HandlerThread("KnightVisionFrames").apply { start() }
        frameThread = thread
        // With room for two images, acquireLatestImage can drop a stale frame instead of letting a
        // backlog build up.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2)
        imageReader = reader
        reader.setOnImageAvailableListener({ onImageAvailable(it) }, Handler(thread.looper))
        // The auto-mirror flag makes the virtual display show the default display, rendered into
        // the reader's surface at full screen size.
        virtualDisplay = projection.createVirtualDisplay(
            "KnightVision", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null
        )

        addOverlays()
    }

    /**
     * acquireLatestImage returns null when no new image is ready. The use block closes the Image
     * so its buffer goes back to the reader even if the copy throws.
     */
    private fun onImageAvailable(reader: ImageReader) {
        val image = reader.acquireLatestImage() ?: return
        val bitmap = image.use {
            val plane = it.planes[0]
            // Rows may be padded past the image width, so the bitmap is as wide as a whole row.
            val rowPixels = plane.rowStride / plane.pixelStride
            val padded = Bitmap.createBitmap(rowPixels, it.height, Bitmap.Config.ARGB_8888)
            padded.copyPixelsFromBuffer(plane.buffer)
            if (rowPixels == it.width) padded else Bitmap.createBitmap(padded, 0, 0, it.width, it.height)
        }
        // onFrame therefore runs on the frame thread, not the main thread.
        onFrame(bitmap)
    }

    /**
     * Every overlay is non-focusable, so keys and back presses go to the app underneath, and is
     * placed from the screen's top-left, so x and y are screen pixel offsets.
     */
    private fun overlayParams(width: Int, height: Int, flags: Int) = WindowManager.LayoutParams(
        width, height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun addOverlays() {
        val drawView = OverlayDrawView(this)
        overlayView = drawView
        // The full-screen drawing layer is not touchable, so touches pass through to the game
        // below.
        windowManager.addView(
            drawView,
            overlayParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
        )

        val binding = HudViewBinding.inflate(LayoutInflater.from(this))
        hud = binding
        // The same params object is changed in place by the drag listener below, starting 100 px
        // from the top.
        val params = overlayParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 0)
            .apply { y = 100 }
        windowManager.addView(binding.root, params)
        setStatus("Waiting for a board", COLOR_WAITING)

        var startX = 0
        var startY = 0
        var touchX = 0f
        var touchY = 0f
        // The new position is the position at touch-down plus the finger's raw travel; for
        // example, HUD y 100, down at rawY 300 and move to 360 gives y 160. Returning true
        // consumes the down event, so the handle keeps receiving the moves.
        binding.hudDragHandle.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = params.x
                    startY = params.y
                    touchX = event.rawX
                    touchY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    params.x = startX + (event.rawX - touchX).toInt()
                    params.y = startY + (event.rawY - touchY).toInt()
                    windowManager.updateViewLayout(binding.root, params)
                }
            }
            true
        }

        binding.btnPauseResume.setOnClickListener {
            // Pause takes effect at the next frame, since onFrame checks the flag before any other
            // work.
            paused = !paused
            binding.btnPauseResume.text = if (paused) "Resume" else "Pause"
            if (paused) setStatus("Paused", COLOR_PAUSED) else setStatus("Waiting for a board", COLOR_WAITING)
        }

        binding.btnHide.setOnClickListener {
            // hidden is true when the view was visible and is about to be hidden; INVISIBLE keeps
            // the window added but draws nothing, and the HUD stays shown.
            val hidden = drawView.visibility == View.VISIBLE
            drawView.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
            binding.btnHide.text = if (hidden) "Show" else "Hide"
        }

        binding.btnCalibrate.setOnClickListener { openCalibration() }
    }

    private fun openCalibration() {
        if (calibrationView != null) return
        val view = CalibrationView(this)
        (boardRect ?: savedBoardRect())?.let { view.setRect(it) }
        // The flattened string is the format savedBoardRect parses. Clearing lastAnalyzedFen lets
        // the current position be analysed again under the new square.
        view.onRectSaved = { rect ->
            prefs.edit().putString("calibratedRect", rect.flattenToString()).apply()
            lastAnalyzedFen = null
            closeCalibration()
        }
        view.onCancel = { closeCalibration() }
        calibrationView = view
        // Unlike the drawing layer, this full-screen window takes touches.
        windowManager.addView(
            view,
            overlayParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, 0)
        )
    }

    private fun closeCalibration() {
        // Safe to call with no calibration open; stopSession relies on this.
        calibrationView?.let { windowManager.removeView(it) }
        calibrationView = null
    }

    /**
     * Gives null when nothing is stored or the stored string does not parse.
     */
    private fun savedBoardRect(): Rect? = prefs.getString("calibratedRect", null)?.let { Rect.unflattenFromString(it) }

    /**
     * Handles one captured screen: board rect, pieces, FEN, then analysis off the main thread.
     */
    fun onFrame(bitmap: Bitmap) {
        // licenseMissing is set only after a licence refusal and is never cleared in this service,
        // so one refusal stops analysis for the rest of the session.
        if (paused || licenseMissing) return

        // A saved calibration always wins; automatic detection runs only when none is stored.
        val rect = savedBoardRect() ?: BoardLocator.findBoard(bitmap)
        if (rect == null) {
            setStatus("No board found", COLOR_WAITING)
            return
        }
        boardRect = rect

        // A null recognition drops the frame silently and leaves the status unchanged.
        val result = PieceRecognizer.recognizeBoard(bitmap, rect, prefs = prefs) ?: return

        // Auto takes the side at the bottom of the board as mine.
        val myTurn = when (prefs.getInt("myColor", 0)) {
            // Settings 1 and 2 fix the colour; for example, myColor 2 gives "b", so a position
            // with white to move counts as the opponent's turn.
            1 -> "w"
            2 -> "b"
            else -> if (result.isFlipped) "b" else "w"
        }
        // showTurn 0 is "My turn only": the arrows are cleared and nothing is sent. showTurn 1
        // analyses both sides.
        if (prefs.getInt("showTurn", 0) == 0 && result.turn != myTurn) {
            mainHandler.post {
                overlayView?.updateSuggestions(emptyList(), rect, result.isFlipped)
                setStatus("Opponent's turn", COLOR_WAITING)
            }
            return
        }
        // While a request is in flight, or when the FEN matches the last one sent, the frame is
        // skipped, so a still screen sends only one request.
        if (analyzing || result.fen == lastAnalyzedFen) return
        analyzing = true
        // Recorded before the reply arrives, so identical frames during the analysis are skipped
        // as well.
        lastAnalyzedFen = result.fen
        setStatus("Analyzing...", COLOR_WAITING)

        // Spinner indices become numbers: depth index 1, the default, gives 14; eloCap index 3
        // gives 1650, and index 0 gives 0 for "Max".
        val depth = intArrayOf(10, 14, 18)[prefs.getInt("depth", 1)]
        val elo = intArrayOf(0, 2400, 2000, 1650, 1350)[prefs.getInt("eloCap", 0)]
        val licenseKey = prefs.getString("licenseKey", "") ?: ""

        // The network call runs on the IO dispatcher; handling the result moves to the main thread
        // because it touches views.
        CoroutineScope(Dispatchers.IO).launch {
            val res = StockfishClient.analyze(result.fen, depth, elo, licenseKey)
            withContext(Dispatchers.Main) {
                // Cleared before the HUD check, so the next frame can analyse even if the HUD has
                // gone.
                analyzing = false
                // After stopSession the HUD is null, and the result is dropped.
                val binding = hud ?: return@withContext
                when {
                    res.ok -> {
                        overlayView?.updateSuggestions(res.suggestions, rect, result.isFlipped)
                        // getOrNull blanks a line when the server returns fewer than two
                        // suggestions.
                        binding.tvBestMove.text = res.suggestions.getOrNull(0)?.let { "Best: ${it.move}" } ?: ""
                        binding.tvSecondMove.text = res.suggestions.getOrNull(1)?.let { "2nd: ${it.move}" } ?: ""
                        setStatus("Analysis shown", COLOR_SHOWN)
                    }
                    // Setting licenseMissing makes onFrame return early from now on.
                    res.requiresLicense -> {
                        licenseMissing = true
                        setStatus("License required", COLOR_ERROR)
                    }
                    else -> {
                        // A retry lets the same FEN be sent again on a later frame.
                        if (res.retry) lastAnalyzedFen = null
                        // Without retry, lastAnalyzedFen stays set, so the same position is not
                        // sent again until it changes.
                        setStatus("Error: ${res.error}", COLOR_ERROR)
                    }
                }
            }
        }
    }

    /**
     * Always posted, so it can be called from any thread; it does nothing if the HUD is gone by
     * the time the post runs.
     */
    private fun setStatus(text: String, color: Int) {
        mainHandler.post {
            hud?.let {
                it.tvEngineStatus.text = text
                it.hudStatusDot.backgroundTintList = ColorStateList.valueOf(color)
            }
        }
    }

    /**
     * Every resource is set to null as it is released, so a second call, such as the one from
     * onStop, finds nothing left to do.
     */
    private fun stopSession() {
        virtualDisplay?.release()
        virtualDisplay = null
        imageReader?.close()
        imageReader = null
        frameThread?.quitSafely()
        frameThread = null
        // Cleared before stop(), which calls onStop and so this method again.
        val projection = mediaProjection
        mediaProjection = null
        projection?.stop()

        closeCalibration()
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
        hud?.let { windowManager.removeView(it.root) }
        hud = null

        // STOP_FOREGROUND_REMOVE also removes the notification posted in startSession.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }
}
