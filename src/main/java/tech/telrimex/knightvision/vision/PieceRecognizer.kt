/*
 * Turns a screen capture of a chessboard into a FEN string by cutting the board rectangle into 64
 * cells, reducing each cell to a 24x24 binary silhouette plus a light-or-dark flag, and matching
 * each silhouette against per-piece templates by Hamming distance. Templates are learned whenever
 * the screen shows a starting layout, and they are cached in SharedPreferences under keys that
 * include the board width. recognizeBoard loads that cache before matching. All state lives in
 * this singleton (templates, orientation, last confirmed board, pending FEN), so successive frames
 * share it and must arrive in frame order. A board is reported only after it passes piece-count
 * checks and repeats on two consecutive calls, and side to move and en passant are inferred by
 * diffing against the last confirmed board.
 */
package tech.telrimex.knightvision.vision

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Rect

object PieceRecognizer {

    /**
     * Set true after templates are learned from a start layout or loaded from preferences; cleared
     * by a failed load and by resetStateForTesting.
     */
    var isCalibrated = false
        private set

    /**
     * True when white pieces sit in the upper half of the screen, so row 0 is rank 1 and column 0
     * is file h; drives FEN row order, castling lookups and en passant file letters.
     */
    private var isOrientationFlipped = false
    
    // Stability Buffer: a FEN is only reported once it has been seen on two consecutive frames
    private var pendingFen: String? = null
    private var pendingPieces: Array<Array<String>>? = null
    /**
     * Last board confirmed by the stability buffer, in screen orientation; turn detection diffs
     * against it, and null means white is assumed to move.
     */
    private var lastRecognizedPieces: Array<Array<String>>? = null
    /**
     * Side to move and en passant square of the last confirmed frame, reused when a frame shows no
     * change against lastRecognizedPieces.
     */
    private var lastTurn: String = "w"
    private var lastEpSquare: String = "-"
    
    // Using simple Hamming-distance template matching
    private val templates = mutableMapOf<String, IntArray>()
    
    /**
     * Every mask and template holds 24 * 24 = 576 cells of 0 or 1, so Hamming distances range from
     * 0 to 576.
     */
    private const val TEMPLATE_SIZE = 24

    /**
     * pieces keeps screen orientation (row 0 is the top of the screen), with uppercase letters for
     * white and empty strings for empty squares, while fen is already reordered to start from rank
     * 8.
     */
    data class RecognitionResult(
        val fen: String,
        val turn: String,
        val isFlipped: Boolean,
        val pieces: Array<Array<String>>,
        val epSquare: String = "-"
    )

    /**
     * Persists board-specific templates to SharedPreferences.
     */
    fun saveTemplates(prefs: SharedPreferences, boardSize: Int) {
        /**
         * loadTemplates rejects the same non-positive widths, so nothing stored under such a key
         * would be read back.
         */
        if (!isCalibrated) return
        if (boardSize <= 0) return

        prefs.edit().apply {
            // Keys are scoped by board width in pixels; an 800 px board uses templates_800_keys,
            // templates_800_mask_K and so on, so a board of another size starts uncalibrated.
            val prefix = "templates_$boardSize"
            putBoolean("${prefix}_isFlipped", isOrientationFlipped)
            // The key list is comma-joined here and split again in loadTemplates, which relies on
            // piece letters containing no commas.
            val keys = templates.keys.joinToString(",")
            putString("${prefix}_keys", keys)
            for ((key, mask) in templates) {
                putString("${prefix}_mask_$key", mask.joinToString(","))
            }
            apply()
        }
    }

    /**
     * Loads board-specific templates from SharedPreferences.
     * Returns true if templates were found and loaded.
     */
    fun loadTemplates(prefs: SharedPreferences, boardSize: Int): Boolean {
        if (boardSize <= 0) return false
        val prefix = "templates_$boardSize"
        // A missing key list leaves templates, the calibration flag and orientation untouched.
        if (!prefs.contains("${prefix}_keys")) return false

        try {
            // Orientation is restored before the masks are checked, so it changes even when the
            // method then returns false for an empty key list.
            isOrientationFlipped = prefs.getBoolean("${prefix}_isFlipped", false)
            val keysStr = prefs.getString("${prefix}_keys", "") ?: ""
            if (keysStr.isEmpty()) return false

            val newTemplates = mutableMapOf<String, IntArray>()
            for (key in keysStr.split(",")) {
                val maskStr = prefs.getString("${prefix}_mask_$key", "") ?: ""
                if (maskStr.isNotEmpty()) {
                    // A non-numeric entry throws NumberFormatException, which is handled by the
                    // catch below.
                    newTemplates[key] = maskStr.split(",").map { it.toInt() }.toIntArray()
                }
            }
            // Templates are replaced only when at least one mask was read; if every mask is
            // missing, the previous set stays.
            if (newTemplates.isNotEmpty()) {
                templates.clear()
                templates.putAll(newTemplates)
                isCalibrated = true
                return true
            }
        } catch (e: Exception) {
            // Any parse failure discards all templates rather than keeping a partial set.
            templates.clear()
            isCalibrated = false
        }
        return false
    }

    /**
     * Clears all board-specific template caches from SharedPreferences.
     */
    fun clearTemplates(prefs: SharedPreferences) {
        prefs.edit().apply {
            // Keys are collected into a list first, and every entry for every board width is
            // removed because all of them start with templates_.
            for (key in prefs.all.keys.toList()) {
                if (key.startsWith("templates_")) remove(key)
            }
            apply()
        }
        // In-memory templates are dropped too, so they must be relearned from a start layout
        // before any piece other than a pawn can be classified.
        resetStateForTesting()
    }

    /**
     * Resets all templates and recognition state.
     */
    fun resetStateForTesting() {
        templates.clear()
        isCalibrated = false
        isOrientationFlipped = false
        pendingFen = null
        pendingPieces = null
        lastRecognizedPieces = null
        lastTurn = "w"
        lastEpSquare = "-"
    }

    /**
     * Main entry point for recognizing the board from a bitmap.
     */
    fun recognizeBoard(bitmap: Bitmap, boardRect: Rect, forceCalibration: Boolean = false, prefs: SharedPreferences? = null): RecognitionResult? {
        // Copies the whole bitmap row by row into one ARGB array with stride w, so boardRect must
        // be given in bitmap coordinates.
        val w = bitmap.width
        val h = bitmap.height
        val screenPixels = IntArray(w * h)
        bitmap.getPixels(screenPixels, 0, w, 0, 0, w, h)
        return recognizeBoard(screenPixels, w, h, boardRect, forceCalibration, prefs)
    }

    /**
     * Entry point for analyzing a raw ARGB pixel array directly.
     */
    fun recognizeBoard(
        screenPixels: IntArray,
        screenWidth: Int,
        screenHeight: Int,
        boardRect: Rect,
        forceCalibration: Boolean = false,
        prefs: SharedPreferences? = null
    ): RecognitionResult? {
        // Only the width is used, and both rows and columns step by width / 8, so a board narrower
        // than 8 px returns null at once.
        val boardSize = boardRect.right - boardRect.left
        if (boardSize / 8 <= 0) return null

        // Load templates from cache if not calibrated
        if (!isCalibrated && !forceCalibration && prefs != null) {
            // The return value is ignored: on a miss the object stays uncalibrated, and a start
            // layout in this same frame can still calibrate it below.
            loadTemplates(prefs, boardSize)
        }

        // 1. Extract raw square masks and color info
        val rawMasksAndColors = extractMasks(screenPixels, screenWidth, screenHeight, boardRect)

        // 2. Calibrate templates from Start Position if standard
        if (isFullStartPosition(rawMasksAndColors) || (!isCalibrated || forceCalibration) && isStartPosition(rawMasksAndColors)) {
            val newFlipped = determineOrientationFromMasks(rawMasksAndColors)
            // Clearing the pending FEN and the baseline makes the next frames start fresh, since
            // their rows now map to different ranks.
            if (isCalibrated && newFlipped != isOrientationFlipped) {
                // Orientation changed: invalidate cached state.
                pendingFen = null
                lastRecognizedPieces = null
            }
            calibrateTemplates(rawMasksAndColors)
            isCalibrated = true
            isOrientationFlipped = newFlipped // Always refresh orientation
            // Overwrites any earlier cache for this board width.
            prefs?.let { saveTemplates(it, boardSize) }
        }

        // 3. Map non-empty masks to pieces
        val pieces = Array(8) { Array(8) { "" } }
        // With no templates every occupied square becomes a pawn, so wK and bK stay 0 and the
        // frame fails the sanity check below.
        var wK = 0
        var bK = 0
        var wP = 0
        var bP = 0
        var totalPieces = 0

        for (r in 0 until 8) {
            for (c in 0 until 8) {
                val (mask, isWhite) = rawMasksAndColors[r][c]
                val piece = if (mask != null) classifyPiece(mask, isWhite) else ""
                pieces[r][c] = piece
                if (piece.isNotEmpty()) totalPieces++
                if (piece == "K") wK++
                if (piece == "k") bK++
                if (piece == "P") wP++
                if (piece == "p") bP++
            }
        }

        // 4. Sanity Check
        val isValid = wK == 1 && bK == 1 && wP <= 8 && bP <= 8 && totalPieces <= 32
        // A rejected frame returns before pendingFen is touched, so it neither confirms nor resets
        // the stability buffer.
        if (!isValid) {
            println("Invalid position: wK=$wK, bK=$bK, wP=$wP, bP=$bP, total=$totalPieces")
            return null
        }

        // 5. Reject backrank pawns
        for (c in 0 until 8) {
            // Rows 0 and 7 are the top and bottom screen edges, which are ranks 1 and 8 in either
            // orientation, so this check needs no flip handling.
            if (pieces[0][c].equals("P", ignoreCase = true) || pieces[7][c].equals("P", ignoreCase = true)) {
                return null
            }
        }

        // 6. Determine Turn & EP Square
        val (turn, epSquare) = determineTurnAndEpSquare(pieces)

        // 7. Build FEN
        val fen = buildFen(pieces, turn, isOrientationFlipped, lastRecognizedPieces, epSquare)
        println("Generated FEN: $fen")

        // Stability Buffer: Return FEN only if it's seen twice sequentially
        if (pendingFen != fen) {
            pendingFen = fen
            pendingPieces = pieces
            return null
        }

        // Set state variables for next change
        lastRecognizedPieces = pieces
        lastTurn = turn
        lastEpSquare = epSquare

        return RecognitionResult(fen, turn, isOrientationFlipped, pieces, epSquare)
    }

    /**
     * Extracts Hamming masks and color info for all 64 squares.
     */
    private fun extractMasks(
        pixels: IntArray,
        w: Int,
        h: Int,
        boardRect: Rect
    ): Array<Array<Pair<IntArray?, Boolean>>> {
        // Integer division drops leftover pixels: an 803 px board uses 100 px cells and ignores
        // the last 3 columns and rows.
        val boardSize = boardRect.right - boardRect.left
        val cellSize = boardSize / 8
        val result = Array(8) { Array<Pair<IntArray?, Boolean>>(8) { Pair(null, false) } }

        for (r in 0 until 8) {
            for (c in 0 until 8) {
                val x1 = boardRect.left + c * cellSize
                val y1 = boardRect.top + r * cellSize
                val x2 = boardRect.left + (c + 1) * cellSize
                val y2 = boardRect.top + (r + 1) * cellSize

                // Row-major from the top-left corner, so result[0][0] is the top-left square as
                // shown on screen.
                result[r][c] = getSquareMask(pixels, w, x1, y1, x2, y2)
            }
        }
        return result
    }

    /**
     * Converts a square region into a normalized binary mask.
     */
    fun getSquareMask(imgPixels: IntArray, w: Int, cell: Rect): Pair<IntArray?, Boolean> {
        return getSquareMask(imgPixels, w, cell.left, cell.top, cell.right, cell.bottom)
    }

    /**
     * Converts a square region into a normalized binary mask.
     */
    fun getSquareMask(
        imgPixels: IntArray,
        w: Int,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): Pair<IntArray?, Boolean> {
        // The rectangle must lie inside the image, because coordinates are turned directly into
        // indices srcY * w + srcX.
        val sq_w = right - left
        val sq_h = bottom - top
        val sq_pixels = IntArray(sq_w * sq_h)
        for (y in 0 until sq_h) {
            for (x in 0 until sq_w) {
                val srcX = left + x
                val srcY = top + y
                sq_pixels[y * sq_w + x] = imgPixels[srcY * w + srcX]
            }
        }

        // Pass 1: Compute background color from outer ring
        var bgR = 0L; var bgG = 0L; var bgB = 0L; var bgCount = 0
        // Background is averaged over a square band 12% to 22% in from each edge. For a 100 px
        // cell that is x or y in 12..22 or 78..88, within 12..88. Both offsets come from the width
        // and are applied to the height as well.
        val offset1 = (sq_w * 0.12).toInt()
        val offset2 = (sq_w * 0.22).toInt()
        for (y in 0 until sq_h) {
            for (x in 0 until sq_w) {
                val inRing = (x in offset1..offset2 || x in (sq_w - offset2)..(sq_w - offset1))
                        && (y in offset1..(sq_h - offset1))
                        || (y in offset1..offset2 || y in (sq_h - offset2)..(sq_h - offset1))
                        && (x in offset1..(sq_w - offset1))
                if (inRing) {
                    val p = sq_pixels[y * sq_w + x]
                    bgR += (p shr 16) and 0xFF
                    bgG += (p shr 8) and 0xFF
                    bgB += p and 0xFF
                    bgCount++
                }
            }
        }
        // Prevents division by zero when no pixel falls in the band.
        if (bgCount == 0) return Pair(null, false)
        val bgAvgR = (bgR / bgCount).toInt()
        val bgAvgG = (bgG / bgCount).toInt()
        val bgAvgB = (bgB / bgCount).toInt()

        // Pass 2: Build binary mask and compute foreground luminance
        var piecePixels = 0
        // Luma weights 77, 150 and 29 sum to 256, so the shift by 8 yields an 8-bit value of 0 to
        // 255.
        var fgLumSum = 0L
        val mask_full = IntArray(sq_w * sq_h)
        // The outer 8% of each side is never scanned, so those mask cells stay 0.
        val inset_x = (sq_w * 0.08).toInt()
        val inset_y = (sq_h * 0.08).toInt()
        for (y in inset_y until (sq_h - inset_y)) {
            for (x in inset_x until (sq_w - inset_x)) {
                val idx = y * sq_w + x
                val p = sq_pixels[idx]
                val r = (p shr 16) and 0xFF
                val g = (p shr 8) and 0xFF
                val b = p and 0xFF
                // Summed absolute RGB difference from the background; the pixel must exceed 60, an
                // average of more than 20 per channel, to count as foreground.
                val diff = Math.abs(r - bgAvgR) + Math.abs(g - bgAvgG) + Math.abs(b - bgAvgB)
                if (diff > 60) { // Contrast threshold in [0..765]
                    mask_full[idx] = 1
                    piecePixels++
                    fgLumSum += (r * 77 + g * 150 + b * 29) shr 8
                }
            }
        }
        val innerArea = (sq_w - 2 * inset_x) * (sq_h - 2 * inset_y)
        // Fewer foreground pixels than 5% of the scanned area means an empty square. A 100 px cell
        // scans 84 x 84 = 7056 pixels, so it needs at least 353.
        if (piecePixels < innerArea * 0.05) {
            return Pair(null, false)
        }

        val avgFgLum = fgLumSum / piecePixels
        val bgLum = (bgAvgR * 77 + bgAvgG * 150 + bgAvgB * 29) shr 8
        // Colour is judged relative to the square it stands on: a piece is white when its
        // foreground is brighter than that square's background.
        val isWhite = avgFgLum > bgLum

        // Pass 3: Downsample to TEMPLATE_SIZE
        val normalized = IntArray(TEMPLATE_SIZE * TEMPLATE_SIZE)
        // Nearest-neighbour sampling: a 100 px cell gives a scale of about 4.17, so template
        // column 23 reads source column 95.
        val scaleX = sq_w.toFloat() / TEMPLATE_SIZE
        val scaleY = sq_h.toFloat() / TEMPLATE_SIZE
        for (ny in 0 until TEMPLATE_SIZE) {
            for (nx in 0 until TEMPLATE_SIZE) {
                val origX = (nx * scaleX).toInt().coerceIn(0, sq_w - 1)
                val origY = (ny * scaleY).toInt().coerceIn(0, sq_h - 1)
                normalized[ny * TEMPLATE_SIZE + nx] = mask_full[origY * sq_w + origX]
            }
        }
        return Pair(normalized, isWhite)
    }

    /**
     * Classifies a binary mask using templates.
     */
    fun classifyPiece(mask: IntArray, isWhite: Boolean): String {
        // Before calibration every piece is reported as a pawn of its colour, which the king check
        // in recognizeBoard then rejects.
        if (templates.isEmpty()) {
            return if (isWhite) "P" else "p"
        }

        var bestMatch = ""
        var bestDistance = Int.MAX_VALUE

        // Only templates of the mask's own colour are compared, so a misjudged colour cannot be
        // corrected by shape.
        val possiblePieces = if (isWhite) {
            arrayOf("P", "N", "B", "R", "Q", "K")
        } else {
            arrayOf("p", "n", "b", "r", "q", "k")
        }

        for (piece in possiblePieces) {
            val template = templates[piece] ?: continue
            var dist = 0
            // Each template must be at least as long as the mask, since cells are compared index
            // by index.
            for (i in mask.indices) {
                if (mask[i] != template[i]) dist++
            }
            // Strict < keeps the earlier piece on ties, in the order P, N, B, R, Q, K.
            if (dist < bestDistance) {
                bestDistance = dist
                bestMatch = piece
            }
        }

        // bestMatch is empty only when no template of that colour exists.
        return if (bestMatch.isEmpty()) (if (isWhite) "P" else "p") else bestMatch
    }

    /**
     * Checks if the square occupancy matches the standard start position.
     */
    private fun isFullStartPosition(masks: Array<Array<Pair<IntArray?, Boolean>>>): Boolean {
        // [0][c], [1][c], [6][c], [7][c] must be non-null, and ranks 2..5 must be empty
        for (c in 0 until 8) {
            // Checks occupancy only: all 32 edge-rank squares filled and all 32 middle squares
            // empty, whichever colour is where.
            if (masks[0][c].first == null || masks[1][c].first == null || masks[6][c].first == null || masks[7][c].first == null) return false
        }
        for (r in 2..5) {
            for (c in 0 until 8) {
                if (masks[r][c].first != null) return false
            }
        }
        return true
    }

    /**
     * Checks if the board is in a state where ranks 0 and 7 are occupied (board turned around or opening).
     */
    private fun isStartPosition(masks: Array<Array<Pair<IntArray?, Boolean>>>): Boolean {
        // Ranks 0 and 7 must be fully occupied
        for (c in 0 until 8) {
            if (masks[0][c].first == null || masks[7][c].first == null) return false
        }
        // Ranks 1, 6 should be mostly occupied, and middle ranks (2..5) should be mostly empty
        var pawnCount = 0
        for (c in 0 until 8) {
            if (masks[1][c].first != null) pawnCount++
            if (masks[6][c].first != null) pawnCount++
        }
        var middleOccupied = 0
        for (r in 2..5) {
            for (c in 0 until 8) {
                if (masks[r][c].first != null) middleOccupied++
            }
        }
        // Tolerates up to two missing pawns and two occupied middle squares, so a layout a move or
        // two from the start still qualifies.
        return pawnCount >= 14 && middleOccupied <= 2
    }

    /**
     * Registers templates for the 12 piece types from initial masks.
     */
    private fun calibrateTemplates(masks: Array<Array<Pair<IntArray?, Boolean>>>) {
        // Rebuilt from scratch, so a piece type with no occupied start square in this frame has no
        // template until the next calibration.
        templates.clear()
        // Recomputed here because recognizeBoard updates isOrientationFlipped only after this
        // call.
        val flipped = determineOrientationFromMasks(masks)

        // Determine rank indices based on orientation
        val ranks = if (flipped) (7 downTo 0).toList() else (0..7).toList()

        val wBackRank = ranks[7]
        val wPawnRank = ranks[6]
        val bPawnRank = ranks[1]
        val bBackRank = ranks[0]

        // Back-rank order from file a to file h; colIdx mirrors the column when flipped, so file a
        // is read from screen column 7.
        val backrankLetters = arrayOf("r", "n", "b", "q", "k", "b", "n", "r")

        for (c in 0 until 8) {
            val colIdx = if (flipped) 7 - c else c

            // Black pieces
            masks[bBackRank][c].first?.let { templates[backrankLetters[colIdx]] = it }
            // Pieces of the same type overwrite each other, so the last occupied column in the
            // loop supplies the template; unflipped, the rook on column 7 replaces the one on
            // column 0.
            masks[bPawnRank][c].first?.let { templates["p"] = it }

            // White pieces
            masks[wPawnRank][c].first?.let { templates["P"] = it }
            masks[wBackRank][c].first?.let { templates[backrankLetters[colIdx].uppercase()] = it }
        }
    }

    /**
     * Counts lighter-than-background pieces in the top four rows against the bottom four; more on
     * top means flipped, and a tie means not flipped.
     */
    private fun determineOrientationFromMasks(masks: Array<Array<Pair<IntArray?, Boolean>>>): Boolean {
        var topWhite = 0
        var bottomWhite = 0
        for (r in 0..3) {
            for (c in 0 until 8) {
                val (m, isW) = masks[r][c]
                if (m != null && isW) topWhite++
            }
        }
        for (r in 4..7) {
            for (c in 0 until 8) {
                val (m, isW) = masks[r][c]
                if (m != null && isW) bottomWhite++
            }
        }
        return topWhite > bottomWhite
    }

    private fun determineOrientation(pieces: Array<Array<String>>): Boolean {
        var topWhite = 0
        var bottomWhite = 0
        for (r in 0..3) {
            for (c in 0 until 8) {
                if (pieces[r][c].isNotEmpty() && pieces[r][c].first().isUpperCase()) {
                    topWhite++
                }
            }
        }
        for (r in 4..7) {
            for (c in 0 until 8) {
                if (pieces[r][c].isNotEmpty() && pieces[r][c].first().isUpperCase()) {
                    bottomWhite++
                }
            }
        }
        return topWhite > bottomWhite
    }

    /**
     * Compares occupancy only, not which piece stands on each square.
     */
    private fun isInitialPieceGrid(pieces: Array<Array<String>>): Boolean {
        for (c in 0 until 8) {
            if (pieces[0][c].isEmpty() || pieces[1][c].isEmpty() || pieces[6][c].isEmpty()) return false
            if (pieces[7][c].isEmpty()) return false
        }
        for (r in 2..5) {
            for (c in 0 until 8) {
                if (pieces[r][c].isNotEmpty()) return false
            }
        }
        return true
    }

    /**
     * The colour of a piece that appeared on a square is taken as the side that just moved.
     * Unflipped e2-e4 puts P on [4][4], so addedChar is P and black is to move.
     */
    fun determineTurnAndEpSquare(currentPieces: Array<Array<String>>): Pair<String, String> {
        // If board matches initial position, return white and no ep square
        if (isInitialPieceGrid(currentPieces)) {
            return Pair("w", "-")
        }
        if (lastRecognizedPieces == null) {
            return Pair("w", "-")
        }
        
        var addedChar = ""
        var removedChar = ""
        
        // Row-major scan keeping only the last change found; in castling both the king and rook
        // squares change, and either one gives the same colour.
        for (r in 0..7) {
            for (c in 0..7) {
                val old = lastRecognizedPieces!![r][c]
                val cur = currentPieces[r][c]
                if (cur.isNotEmpty() && cur != old) {
                    addedChar = cur
                } else if (old.isNotEmpty() && cur.isEmpty()) {
                    removedChar = old
                }
            }
        }
        
        // A square that lost its piece is used only when no square gained or changed one.
        val activeChar = if (addedChar.isNotEmpty()) addedChar else removedChar
        if (activeChar.isEmpty()) {
            // No clear transition: return current turn and current ep square
            return Pair(lastTurn, lastEpSquare)
        }
        
        val turn = if (activeChar.first().isUpperCase()) "b" else "w"
        
        // En passant is computed only when a change was seen; otherwise the previous square is
        // reused.
        val epSquare = computeEpSquare(
            currentPieces,
            lastRecognizedPieces!!,
            isOrientationFlipped
        )
        
        return Pair(turn, epSquare)
    }

    private fun computeEpSquare(
        pieces: Array<Array<String>>,
        lastPieces: Array<Array<String>>,
        isFlipped: Boolean
    ): String {
        // Returns the first file, in column order, that shows a two-square pawn push between the
        // boards, or - when none does.
        for (c in 0..7) {
            // Screen column 0 is file a unflipped and file h flipped, so column 2 gives c or f.
            val fileChar = if (isFlipped) {
                ('h' - c)
            } else {
                ('a' + c)
            }
            
            if (!isFlipped) {
                // Check for White double-push: last[6][c] == "P", cur[6][c].isEmpty(), last[4][c].isEmpty(), cur[4][c] == "P"
                // AND cur[5][c].isEmpty()
                if (lastPieces[6][c] == "P" && pieces[6][c].isEmpty() && lastPieces[4][c].isEmpty() && pieces[4][c] == "P" && pieces[5][c].isEmpty()) {
                    // The target is the square the pawn passed over: a white push from rank 2 to
                    // rank 4 on column 4 gives e3.
                    return "${fileChar}3"
                }
                // Check for Black double-push: last[1][c] == "p", cur[1][c].isEmpty(), last[3][c].isEmpty(), cur[3][c] == "p"
                // AND cur[2][c].isEmpty() because another piece cannot block a pawn's double-push
                if (lastPieces[1][c] == "p" && pieces[1][c].isEmpty() && lastPieces[3][c].isEmpty() && pieces[3][c] == "p") {
                    if (pieces[2][c].isEmpty()) {
                        return "${fileChar}6"
                    }
                }
            } else {
                // Flipped board: White is at top
                // Check for White double-push (flipped): last[1][c] == "P", cur[1][c].isEmpty(), last[3][c].isEmpty(), cur[3][c] == "P"
                // AND cur[2][c].isEmpty()
                if (lastPieces[1][c] == "P" && pieces[1][c].isEmpty() && lastPieces[3][c].isEmpty() && pieces[3][c] == "P" && pieces[2][c].isEmpty()) {
                    // Flipped, white's pawns start on row 1 and move down the screen, so the
                    // passed-over square is row 2.
                    return "${fileChar}3"
                }
                // Check for Black double-push (flipped): last[6][c] == "p", cur[6][c].isEmpty(), last[4][c].isEmpty(), cur[4][c] == "p"
                if (lastPieces[6][c] == "p" && pieces[6][c].isEmpty() && lastPieces[4][c].isEmpty() && pieces[4][c] == "p") {
                    if (pieces[5][c].isEmpty()) {
                        return "${fileChar}6"
                    }
                }
            }
        }
        return "-"
    }

    /**
     * Builds the FEN string from the 8x8 board pieces array.
     */
    fun buildFen(
        pieces: Array<Array<String>>,
        turn: String,
        isFlipped: Boolean,
        lastPieces: Array<Array<String>>? = null,
        epSquareOverride: String? = null
    ): String {
        val fen = StringBuilder()
        // Reversing both rows and columns when flipped makes the FEN start at rank 8 and file a
        // either way.
        val rows = if (isFlipped) (7 downTo 0) else (0..7)
        val cols = if (isFlipped) (7 downTo 0) else (0..7)

        for (r in rows) {
            var emptyCount = 0
            for (c in cols) {
                val p = pieces[r][c]
                if (p.isEmpty()) {
                    emptyCount++
                } else {
                    if (emptyCount > 0) {
                        fen.append(emptyCount)
                        emptyCount = 0
                    }
                    fen.append(p)
                }
            }
            if (emptyCount > 0) {
                fen.append(emptyCount)
            }
            // Adds a separator after every row except the last one visited: row 7 unflipped, row 0
            // flipped.
            if (r != (if (isFlipped) 0 else 7)) {
                fen.append("/")
            }
        }

        // Looks up by FEN coordinates, where rankIdx 0 is rank 8 and fileIdx 0 is file a; flipped,
        // getPiece(7, 4) reads pieces[0][3].
        fun getPiece(rankIdx: Int, fileIdx: Int): String {
            return if (isFlipped) {
                pieces[7 - rankIdx][7 - fileIdx]
            } else {
                pieces[rankIdx][fileIdx]
            }
        }

        // Rights come only from placement: a king on e1 with a rook on h1 gives K, even if those
        // pieces moved earlier and came back.
        var castlingRights = ""
        if (getPiece(7, 4) == "K") {
            if (getPiece(7, 7) == "R") castlingRights += "K"
            if (getPiece(7, 0) == "R") castlingRights += "Q"
        }
        if (getPiece(0, 4) == "k") {
            if (getPiece(0, 7) == "r") castlingRights += "k"
            if (getPiece(0, 0) == "r") castlingRights += "q"
        }
        if (castlingRights.isEmpty()) castlingRights = "-"

        // An explicit override wins, and recognizeBoard always passes one; otherwise the square is
        // diffed from lastPieces, or set to - without them.
        val epSquare = epSquareOverride ?: if (lastPieces != null) {
            computeEpSquare(pieces, lastPieces, isFlipped)
        } else {
            "-"
        }

        // Halfmove clock and fullmove number are always written as 0 and 1.
        fen.append(" $turn $castlingRights $epSquare 0 1")
        return fen.toString()
    }
}
