/*
 * Finds an 8×8 two-colour checkerboard in an image and returns the square that bounds it.
 * findBoard copies the bitmap into a row-major ARGB array and passes it to findBoardCore.
 * findBoardCore first runs a coarse search that scores candidate squares by how consistently their
 * alternating cells share one quantized colour each. It then narrows position and size in three
 * passes that use evaluateFine to check grid-line colours against the two colours the coarse pass
 * found. The coarse pass writes to bucket arrays held by this object, so calls must not overlap.
 */
package tech.telrimex.knightvision.vision

import android.graphics.Bitmap
import android.graphics.Rect
import kotlin.math.abs

object BoardLocator {

    /**
     * Per-bucket sample counts for light cells, indexed by a 12-bit colour (4 bits per channel, so
     * 4096 buckets); the dark cells have their own copy.
     */
    private val lightCounts = IntArray(4096)
    private val darkCounts = IntArray(4096)
    /**
     * Generation stamps: a bucket whose stamp differs from currentGen counts as zero, so the
     * arrays need no clearing of 4096 entries per candidate.
     */
    private val lightGen = IntArray(4096)
    private val darkGen = IntArray(4096)
    private var currentGen = 0

    fun findBoard(bitmap: Bitmap): Rect? {
        val w = bitmap.width
        val h = bitmap.height
        // getPixels fills this with ARGB values, row stride w, so pixel (x, y) sits at y * w + x.
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // Use the pure engine to locate the board
        val core = findBoardCore(pixels, w, h) ?: return null

        return Rect(core.left, core.top, core.right, core.bottom)
    }

    // ── Pure Engine Methods (No Android Dependencies) ──────────

    data class CoreRect(val left: Int, val top: Int, val right: Int, val bottom: Int)

    /**
     * score is the light mode's count plus the dark mode's count; cL and cD are the bucket indexes
     * of those modes, -1 when absent.
     */
    private class CoarseResult(val score: Int, val cL: Int, val cD: Int)

    private val NO_RESULT = CoarseResult(0, -1, -1)

    /**
     * Manhattan distance over R, G and B, ignoring alpha; ranges from 0 to 765.
     */
    private fun colorDist(c1: Int, c2: Int): Int {
        val r1 = (c1 shr 16) and 0xFF
        val g1 = (c1 shr 8) and 0xFF
        val b1 = c1 and 0xFF
        val r2 = (c2 shr 16) and 0xFF
        val g2 = (c2 shr 8) and 0xFF
        val b2 = c2 and 0xFF
        return abs(r1 - r2) + abs(g1 - g2) + abs(b1 - b2)
    }

    /**
     * Candidate sides run from a third of the shorter dimension up to all of it, and candidates
     * always fit inside the image. For a 600×900 image, minS=200 and maxS=600, so s takes the
     * values 600, 584, … down to 200.
     */
    fun findBoardCore(pixels: IntArray, width: Int, height: Int): CoreRect? {
        var bestX = 0
        var bestY = 0
        var bestS = 0
        var bestCoarseScore = -1
        var bestCL = -1
        var bestCD = -1

        // Coarse Search (step by 32px)
        val minS = minOf(width, height) / 3
        val maxS = minOf(width, height)
        for (s in maxS downTo minS step 16) {
            for (y in 0..(height - s) step 32) {
                for (x in 0..(width - s) step 32) {
                    val res = evaluateCoarse(pixels, width, height, x, y, s)
                    // Strict comparison keeps the first of equal scores, which is the largest size
                    // and then the topmost, leftmost position.
                    if (res.score > bestCoarseScore) {
                        bestCoarseScore = res.score
                        bestX = x
                        bestY = y
                        bestS = s
                        bestCL = res.cL
                        bestCD = res.cD
                    }
                }
            }
        }

        // Each parity gets 160 samples (32 cells × 5 points), so a coarse score can reach 320;
        // below 15 there is no board.
        if (bestCoarseScore < 15 || bestCL == -1 || bestCD == -1) return null

        // Reconstruct full colors from bit-buckets
        val rL = (bestCL shr 8) and 0xF
        val gL = (bestCL shr 4) and 0xF
        val bL = bestCL and 0xF
        // Infix shl binds looser than arithmetic, so each channel is (nibble*16+8) shifted, the
        // centre of its bucket. Bucket 0xA3C gives r=168, g=56, b=200 with full alpha.
        val fullCL = (0xFF shl 24) or (rL * 16 + 8 shl 16) or (gL * 16 + 8 shl 8) or (bL * 16 + 8)

        val rD = (bestCD shr 8) and 0xF
        val gD = (bestCD shr 4) and 0xF
        val bD = bestCD and 0xF
        val fullCD = (0xFF shl 24) or (rD * 16 + 8 shl 16) or (gD * 16 + 8 shl 8) or (bD * 16 + 8)

        // Medium Refinement (step by 4px)
        var medBestScore = -1_000_000_000
        var medBestX = bestX
        var medBestY = bestY
        var medBestS = bestS

        val rangeXY = 32
        val stepMed = 4
        // Searches ±32 px in size and position around the coarse winner in 4 px steps, clamped so
        // the square stays in the image and within minS..maxS.
        for (s in maxOf(minS, medBestS - 32)..minOf(maxS, medBestS + 32) step stepMed) {
            for (y in maxOf(0, bestY - rangeXY)..minOf(height - s, bestY + rangeXY) step stepMed) {
                for (x in maxOf(0, bestX - rangeXY)..minOf(width - s, bestX + rangeXY) step stepMed) {
                    val score = evaluateFine(pixels, width, height, x, y, s, fullCL, fullCD)
                    if (score > medBestScore) {
                        medBestScore = score
                        medBestX = x
                        medBestY = y
                        medBestS = s
                    }
                }
            }
        }

        // Fine Refinement (step by 2px)
        var fineBestScore = medBestScore
        var fineBestX = medBestX
        var fineBestY = medBestY
        var fineBestS = medBestS

        // Second pass: ±8 px in 2 px steps around the medium winner.
        for (s in maxOf(minS, fineBestS - 8)..minOf(maxS, fineBestS + 8) step 2) {
            for (y in maxOf(0, medBestY - 8)..minOf(height - s, medBestY + 8) step 2) {
                for (x in maxOf(0, medBestX - 8)..minOf(width - s, medBestX + 8) step 2) {
                    val score = evaluateFine(pixels, width, height, x, y, s, fullCL, fullCD)
                    if (score > fineBestScore) {
                        fineBestScore = score
                        fineBestX = x
                        fineBestY = y
                        fineBestS = s
                    }
                }
            }
        }

        // Micro Refinement (step by 1px)
        var microBestScore = fineBestScore
        var microBestX = fineBestX
        var microBestY = fineBestY
        var microBestS = fineBestS

        // Last pass: ±2 px in 1 px steps, checking every position and size near the fine winner.
        for (s in maxOf(minS, microBestS - 2)..minOf(maxS, microBestS + 2)) {
            for (y in maxOf(0, fineBestY - 2)..minOf(height - s, fineBestY + 2)) {
                for (x in maxOf(0, fineBestX - 2)..minOf(width - s, fineBestX + 2)) {
                    val score = evaluateFine(pixels, width, height, x, y, s, fullCL, fullCD)
                    if (score > microBestScore) {
                        microBestScore = score
                        microBestX = x
                        microBestY = y
                        microBestS = s
                    }
                }
            }
        }

        // right and bottom are left/top plus the side, so the result is always square.
        return CoreRect(
            left = microBestX,
            top = microBestY,
            right = microBestX + microBestS,
            bottom = microBestY + microBestS
        )
    }

    /**
     * Samples five points per cell: the centre and four points a quarter cell out along the
     * diagonals. It drops each into a colour bucket and finds the most common bucket among cells
     * with even (r+c), called light, and among odd cells. For s=256, sq=32 and offset=8, so cell
     * (0,0) is sampled at (x+16,y+16), (x+8,y+8), (x+24,y+8), (x+8,y+24) and (x+24,y+24).
     */
    private fun evaluateCoarse(pixels: IntArray, w: Int, h: Int, x: Int, y: Int, s: Int): CoarseResult {
        // A new generation makes every bucket from earlier calls read as empty.
        currentGen++
        if (currentGen > 1_000_000_000) {
            // Wraps before the counter overflows; zeroing the stamps keeps old stamps from
            // matching restarted generations.
            currentGen = 1
            lightGen.fill(0)
            darkGen.fill(0)
        }
        val sq = s / 8f

        var maxL = 0
        var maxD = 0
        var cL = -1
        var cD = -1

        val offset = sq * 0.25f

        for (r in 0 until 8) {
            val cy0 = y + r * sq
            for (c in 0 until 8) {
                val cx0 = x + c * sq
                val cx = cx0 + sq * 0.5f
                val cy = cy0 + sq * 0.5f
                val isLight = (r + c) % 2 == 0

                val pts = floatArrayOf(
                    cx, cy,
                    cx - offset, cy - offset,
                    cx + offset, cy - offset,
                    cx - offset, cy + offset,
                    cx + offset, cy + offset
                )

                for (i in 0 until 5) {
                    val px = pts[i * 2].toInt()
                    val py = pts[i * 2 + 1].toInt()
                    
                    if (px >= 0 && px < w && py >= 0 && py < h) {
                        val color = pixels[py * w + px]
                        val cr = (color shr 16) and 0xFF
                        val cg = (color shr 8) and 0xFF
                        val cb = color and 0xFF
                        
                        // Keeps the top 4 bits of each channel, with red in bits 8–11, green in
                        // 4–7 and blue in 0–3.
                        val bucket = ((cr shr 4) shl 8) or ((cg shr 4) shl 4) or (cb shr 4)
                        
                        if (isLight) {
                            if (lightGen[bucket] != currentGen) { lightGen[bucket] = currentGen; lightCounts[bucket] = 0 }
                            lightCounts[bucket]++
                            if (lightCounts[bucket] > maxL) {
                                maxL = lightCounts[bucket]
                                cL = bucket
                            }
                        } else {
                            if (darkGen[bucket] != currentGen) { darkGen[bucket] = currentGen; darkCounts[bucket] = 0 }
                            darkCounts[bucket]++
                            if (darkCounts[bucket] > maxD) {
                                maxD = darkCounts[bucket]
                                cD = bucket
                            }
                        }
                    }
                }
            }
        }

        // Fails when every sample of one parity fell outside the image.
        if (cL == -1 || cD == -1) return NO_RESULT

        val dr = (cL shr 8) - (cD shr 8)
        val dg = ((cL shr 4) and 0xF) - ((cD shr 4) and 0xF)
        val db = (cL and 0xF) - (cD and 0xF)
        
        // Rejects areas where the two modes are nearly one colour, such as a plain background. cL
        // 0xEEE against cD 0xEEC differs by 2 and is rejected.
        if (abs(dr) + abs(dg) + abs(db) < 4) return NO_RESULT

        return CoarseResult(maxL + maxD, cL, cD)
    }

    /**
     * Adds a point for each sample 2 px either side of the seven internal vertical and seven
     * internal horizontal lines, at each cell's midline, that lies within 60 of the expected cell
     * colour, up to 224 points. It then subtracts 10 for each of the 32 samples 15% of a cell
     * outside the border that match the colour of the adjacent edge square. The penalty makes a
     * candidate lying inside a larger checkerboard score below one that fits the board's outer
     * edge.
     */
    private fun evaluateFine(
        pixels: IntArray, w: Int, h: Int, x: Int, y: Int, s: Int, 
        fullCL: Int, fullCD: Int
    ): Int {
        val sq = s / 8f
        var score = 0
        val tol = 60

        // Internal grid lines must be fullCL and fullCD
        for (i in 1 until 8) {
            val lx = (x + i * sq)
            for (r in 0 until 8) {
                val ly = (y + r * sq) + sq * 0.5f
                // The cell left of line i is column i-1; even (column+row) is light, the same
                // parity rule as the coarse pass.
                val isLeftLight = (i - 1 + r) % 2 == 0
                val expLeft = if (isLeftLight) fullCL else fullCD
                val expRight = if (isLeftLight) fullCD else fullCL

                // Integer truncation of the float line position picks the sample pixels; samples
                // outside the image are skipped and neither add nor subtract.
                val pxl = (lx - 2f).toInt()
                val pxr = (lx + 2f).toInt()
                val py = ly.toInt()

                if (pxl >= 0 && pxl < w && py >= 0 && py < h) {
                    if (colorDist(pixels[py * w + pxl], expLeft) <= tol) score++
                }
                if (pxr >= 0 && pxr < w && py >= 0 && py < h) {
                    if (colorDist(pixels[py * w + pxr], expRight) <= tol) score++
                }
            }
        }
        for (j in 1 until 8) {
            val ly = (y + j * sq)
            for (c in 0 until 8) {
                val lx = (x + c * sq) + sq * 0.5f
                val isTopLight = (j - 1 + c) % 2 == 0
                val expTop = if (isTopLight) fullCL else fullCD
                val expBot = if (isTopLight) fullCD else fullCL

                val pyt = (ly - 2f).toInt()
                val pyb = (ly + 2f).toInt()
                val px = lx.toInt()

                if (px >= 0 && px < w && pyt >= 0 && pyt < h) {
                    if (colorDist(pixels[pyt * w + px], expTop) <= tol) score++
                }
                if (px >= 0 && px < w && pyb >= 0 && pyb < h) {
                    if (colorDist(pixels[pyb * w + px], expBot) <= tol) score++
                }
            }
        }

        // Outer margin penalties
        val margin = sq * 0.15f

        // Top and bottom edges
        for (c in 0 until 8) {
            // Horizontal centre of column c, used for both the sample above the top edge and the
            // sample below the bottom edge.
            val cx = x + c * sq + sq * 0.5f
            
            // Top margin
            val pyTop = (y - margin).toInt()
            val pxTop = cx.toInt()
            val expTop = if (c % 2 == 0) fullCL else fullCD
            if (pxTop >= 0 && pxTop < w && pyTop >= 0 && pyTop < h) {
                if (colorDist(pixels[pyTop * w + pxTop], expTop) <= tol) score -= 10
            }
            
            // Bottom margin
            val pyBot = (y + s + margin).toInt()
            val pxBot = cx.toInt()
            val expBot = if ((c + 7) % 2 == 0) fullCL else fullCD // Color of the bottom-row square in this column
            if (pxBot >= 0 && pxBot < w && pyBot >= 0 && pyBot < h) {
                if (colorDist(pixels[pyBot * w + pxBot], expBot) <= tol) score -= 10
            }
        }

        // Left and right edges
        for (r in 0 until 8) {
            // Vertical centre of row r, used for both the sample left of the left edge and the
            // sample right of the right edge.
            val cy = y + r * sq + sq * 0.5f
            
            // Left margin
            val pxLeft = (x - margin).toInt()
            val pyLeft = cy.toInt()
            val expLeft = if (r % 2 == 0) fullCL else fullCD
            if (pxLeft >= 0 && pxLeft < w && pyLeft >= 0 && pyLeft < h) {
                if (colorDist(pixels[pyLeft * w + pxLeft], expLeft) <= tol) score -= 10
            }
            
            // Right margin
            val pxRight = (x + s + margin).toInt()
            val pyRight = cy.toInt()
            val expRight = if ((r + 7) % 2 == 0) fullCL else fullCD // Color of the rightmost square in this row
            if (pxRight >= 0 && pxRight < w && pyRight >= 0 && pyRight < h) {
                if (colorDist(pixels[pyRight * w + pxRight], expRight) <= tol) score -= 10
            }
        }

        return score
    }
}
