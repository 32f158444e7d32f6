/*
 * Draws a cell signal card: a horizontal RSRP bar and up to three text strings over a background
 * colour. The per-technology drawCellInfoView overloads turn a netmonster cell (LTE, NR or WCDMA)
 * into a CellInfoViewVO. The public VO overload copies those values into the view's fields and
 * calls invalidate. onDraw then rebuilds the layout rectangles from the current size and
 * orientation flags, and only after that runs drawBar and drawText, which read those rectangles.
 * The LTE path keeps the previous ECI, TA and location between calls for an optional
 * timing-advance filter.
 */
package jp.valberen.searchrktncell

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.Log
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

import cz.mroczis.netmonster.core.model.cell.CellLte
import cz.mroczis.netmonster.core.model.cell.CellNr
import cz.mroczis.netmonster.core.model.cell.CellWcdma
import cz.mroczis.netmonster.core.model.cell.ICell

import jp.valberen.searchrktncell.data.CellInfoViewVO
import jp.valberen.searchrktncell.util.Utils

import kotlin.math.max
import kotlin.math.min

/**
 * A custom view with a layout for portrait (normal or large) and one for wide use, chosen by
 * bPortrait and bLarge at draw time.
 */
class CellInfoView : View {
    companion object {
        private const val TAG = "CellInfoView"
        private const val RSRP_MAX = -50 // RSRPが最大となる値
        private const val RSRP_MIN = -140 // RSRPが最小となる値
    }
    /**
     * A null value means out of service: drawBar then fills the bar area with the frame colour and
     * draws no RSRP label.
     */
    var cellRsrp: Int? = null
    var stringL1: String? = null
    var stringL2: String? = null
    var stringR: String? = null
    /**
     * Both flags are read on every onDraw, so changing them takes effect on the next invalidate.
     */
    var bPortrait = true
    var bLarge = false
    /**
     * Assigned only in calcCoordinates, which onDraw calls first; reading these before the first
     * draw throws.
     */
    private lateinit var barRect: RectF
    private lateinit var barPadRect: RectF
    private lateinit var textRect: RectF
    /**
     * Baseline for the TA filter in the LTE overload: the last ECI and TA seen, and where that
     * pair was first seen.
     */
    private var prevEci: Int? = null
    private var prevTa: Int? = null
    private var prevTaLL: LatLng = LatLng(0.0,0.0)

    private lateinit var textBarPaint: TextPaint
    private lateinit var textPaintL: TextPaint
    private lateinit var textPaintR: TextPaint

    constructor(context: Context) : super(context) {
        init(null, 0)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs, 0)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(attrs, defStyle)
    }

    private fun init(attrs: AttributeSet?, defStyle: Int) {
        // Load attributes
        val a = context.obtainStyledAttributes(
            attrs, R.styleable.CellInfoView,
            defStyle, 0
        )
        stringL1 = a.getString(R.styleable.CellInfoView_CellInfoView_stringL1)
        stringL2 = a.getString(R.styleable.CellInfoView_CellInfoView_stringL2)
        stringR = a.getString(R.styleable.CellInfoView_CellInfoView_stringR)
        // Integer.MAX_VALUE is the default, so it marks the attribute as absent and is mapped to
        // null below.
        cellRsrp = a.getInteger(R.styleable.CellInfoView_CellInfoView_rsrp, Integer.MAX_VALUE)
        if (cellRsrp == Integer.MAX_VALUE) {
            cellRsrp = null
        }

        // The typed array must be recycled after use; every value needed has already been copied
        // into fields.
        a.recycle()

        // Set up a default TextPaint object
        val typeface: Typeface = Typeface.createFromAsset(context.assets, "Abel-Regular.ttf")
        // Starting size only; drawBar and drawText set textSize from the layout on every draw.
        textBarPaint = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.CENTER
            textSize = 24.0f
            setTypeface(typeface)
        }
        textPaintL = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.LEFT
            textSize = 24.0f
            setTypeface(typeface)
        }
        textPaintR = TextPaint().apply {
            flags = Paint.ANTI_ALIAS_FLAG
            textAlign = Paint.Align.RIGHT
            textSize = 24.0f
            setTypeface(typeface)
        }
    }

    /**
     * Example, small portrait at 1000x200: barArea is 0,0,1000,100 and padding is 20, so textRect
     * is 20,100,980,180, barRect is 20,20,980,80, and a 4px frame gives barPadRect 16,16,984,84.
     */
    private fun calcCoordinates() {
        // Ratio of the padding to the height of the bar area
        val barHeightFactor = 0.2f
        val barArea: RectF
        val padding: Float
        // Calculate coordinates for bar and text.
        if (bPortrait) {
            // Large portrait gives the bar the top 1/2.8 of the height and 60% of the width; the
            // text takes the rest of the height.
            if (bLarge) { // Cell info view is large
                barArea = RectF(
                    0.0f,
                    0.0f,
                    width * 0.6f,
                    height.toFloat() / 2.8f
                )
                padding = barHeightFactor * barArea.height()
                textRect = RectF(
                    0.0f + padding,
                    height.toFloat() / 2.8f,
                    width.toFloat() - padding,
                    height.toFloat() - padding
                )
            } else {
                barArea = RectF(
                    0.0f,
                    0.0f,
                    width.toFloat(),
                    height.toFloat() / 2.0f
                )
                padding = barHeightFactor * barArea.height()
                textRect = RectF(
                    0.0f + padding,
                    height.toFloat() / 2.0f,
                    width.toFloat() - padding,
                    height.toFloat() - padding
                )
            }
        } else { // Cell information view is wide
            // In the wide layout the text column is six times the view height and the bar takes
            // whatever width is left. At height 100 the bar starts at x=600, so a view narrower
            // than that leaves the bar with no width.
            val textWidth = height.toFloat() * 6.0f
            barArea = RectF(
                textWidth,
                0.0f,
                width.toFloat(),
                height.toFloat()
            )
            padding = barHeightFactor * barArea.height()
            textRect = RectF(
                padding,
                padding / 2.0f,
                textWidth,
                height.toFloat() - padding / 2.0f
            )
        }

        barRect = RectF(
            barArea.left + padding,
            barArea.top + padding,
            barArea.right - padding,
            barArea.bottom - padding
        )

        // The frame thickness is 4% of the bar area height; the framed rect is drawn first and the
        // bar on top, so only this border stays visible.
        val barFrame = barArea.height() * 0.04f

        barPadRect = RectF(
            barRect.left - barFrame,
            barRect.top - barFrame,
            barRect.right + barFrame,
            barRect.bottom + barFrame
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        Log.v(TAG,"CellInfoView.onDraw()")

        // Colours are fetched on every draw, so a resource change such as a night-mode switch
        // applies without rebuilding the paints.
        textBarPaint.color = ContextCompat.getColor(context, R.color.colorCellInfoBarText)
        textPaintL.color = ContextCompat.getColor(context, R.color.colorCellInfoText)
        textPaintR.color = ContextCompat.getColor(context, R.color.colorCellInfoText)

        calcCoordinates()
        drawBar(canvas)
        drawText(canvas)
    }

    /**
     * Halves saturation and value in HSV, giving a dimmer shade of the same hue for the unfilled
     * part of the segmented bar.
     */
    private fun darkColor(color: Int): Int {
        val hsv = FloatArray(3)
        Color.colorToHSV(color, hsv)
        hsv[1] /= 2.0f
        hsv[2] /= 2.0f
        return Color.HSVToColor(hsv)
    }

    private fun drawBar(canvas: Canvas) {
        val barPaint = Paint()

        if (cellRsrp != null) {
            // Maps RSRP linearly onto 0..1 over -140..-50 dBm. For example, -95 gives (-95+140)/90
            // = 0.5, so barX falls at the bar's midpoint.
            val barFactor: Float = (cellRsrp!! - RSRP_MIN).toFloat() / (RSRP_MAX - RSRP_MIN)
            // Clamping keeps readings above -50 as a full bar and below -140 as an empty one.
            val barLevel: Float = max(0.0f, min(1.0f, barFactor))

            val barX = barRect.left + (barRect.right - barRect.left) * barLevel

            barPaint.color = ContextCompat.getColor(context, R.color.colorCellInfoBarFrame)
            canvas.drawRect(barPadRect, barPaint)

            // The "dbmBarDesign" preference chooses the style: "default" draws one fill over a
            // background, and any other value draws the four-segment bar.
            if (Utils.getPreferenceString("dbmBarDesign", "default") == "default") {
                barPaint.color = ContextCompat.getColor(context, R.color.colorCellInfoBarBg)
                canvas.drawRect(barRect, barPaint)
                // Same boundaries as the segmented design: -98 and above gets level 1, then -108,
                // then -118, and anything lower gets level 4.
                barPaint.color = when {
                    -98 <= cellRsrp!! -> ContextCompat.getColor(
                        context,
                        R.color.colorSignal1
                    )
                    -108 <= cellRsrp!! -> ContextCompat.getColor(
                        context,
                        R.color.colorSignal2
                    )
                    -118 <= cellRsrp!! -> ContextCompat.getColor(
                        context,
                        R.color.colorSignal3
                    )
                    else -> ContextCompat.getColor(
                        context,
                        R.color.colorSignal4
                    )
                }
                canvas.drawRect(barRect.left, barRect.top, barX, barRect.bottom, barPaint)
            } else {
                // Level boundaries at -118, -108 and -98 dBm on the RSRP scale
                val barX43 = 0.24444444f * (barRect.right - barRect.left) + barRect.left
                val barX32 = barRect.left + 0.35555556f * (barRect.right - barRect.left)
                val barX21 = barRect.left + 0.46666667f * (barRect.right - barRect.left)

                // Segments wholly left of barX use full colour. The segment that holds barX is
                // split at barX, and everything to its right uses darkColor. Each branch below
                // handles one level.
                if (-98 <= cellRsrp!!) {
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal4)
                    canvas.drawRect(barRect.left, barRect.top, barX43, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal3)
                    canvas.drawRect(barX43, barRect.top, barX32, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal2)
                    canvas.drawRect(barX32, barRect.top, barX21, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal1)
                    canvas.drawRect(barX21, barRect.top, barX, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal1))
                    canvas.drawRect(barX, barRect.top, barRect.right, barRect.bottom, barPaint)
                } else if (-108 <= cellRsrp!!) {
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal4)
                    canvas.drawRect(barRect.left, barRect.top, barX43, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal3)
                    canvas.drawRect(barX43, barRect.top, barX32, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal2)
                    canvas.drawRect(barX32, barRect.top, barX, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal2))
                    canvas.drawRect(barX, barRect.top, barX21, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal1))
                    canvas.drawRect(barX21, barRect.top, barRect.right, barRect.bottom, barPaint)
                } else if (-118 <= cellRsrp!!) {
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal4)
                    canvas.drawRect(barRect.left, barRect.top, barX43, barRect.bottom, barPaint)
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal3)
                    canvas.drawRect(barX43, barRect.top, barX, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal3))
                    canvas.drawRect(barX, barRect.top, barX32, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal2))
                    canvas.drawRect(barX32, barRect.top, barX21, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal1))
                    canvas.drawRect(barX21, barRect.top, barRect.right, barRect.bottom, barPaint)
                } else { // Lower than -118 dBm
                    barPaint.color = ContextCompat.getColor(context, R.color.colorSignal4)
                    canvas.drawRect(barRect.left, barRect.top, barX, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal4))
                    canvas.drawRect(barX, barRect.top, barX43, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal3))
                    canvas.drawRect(barX43, barRect.top, barX32, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal2))
                    canvas.drawRect(barX32, barRect.top, barX21, barRect.bottom, barPaint)
                    barPaint.color = darkColor(ContextCompat.getColor(context, R.color.colorSignal1))
                    canvas.drawRect(barX21, barRect.top, barRect.right, barRect.bottom, barPaint)
                }
            }
            // The label fills the bar height. Its baseline is raised by half the font's bottom
            // metric so descenders stay mostly inside the bar.
            textBarPaint.textSize = barRect.bottom - barRect.top
            val stringBar = "RSRP: $cellRsrp"
            canvas.drawText(
                stringBar,
                barRect.centerX(),
                barRect.bottom - textBarPaint.fontMetrics.bottom / 2,
                textBarPaint
            )
        } else { // Out of service
            barPaint.color = ContextCompat.getColor(context, R.color.colorCellInfoBarFrame)
            canvas.drawRect(barRect, barPaint)
        }
    }

    private fun drawText(canvas: Canvas) {
        // Large portrait stacks all three strings left-aligned. L1 and L2 sit in the upper half of
        // textRect at a quarter of its height, and R sits at the bottom at twice that size.
        if (bLarge && bPortrait) {
            val x0 = textRect.left
            var y0 = textRect.top + textRect.height() / 4
            val y1 = textRect.top + textRect.height() / 2
            val y2 = textRect.bottom
            textPaintL.textSize = textRect.height() / 4
            textPaintR.textSize = textRect.height() / 2
            // The paint persists across draws, so its alignment is set in both branches. Without
            // the reset in the else branch, R would stay left-aligned after a layout change.
            textPaintR.textAlign = Paint.Align.LEFT
            if (stringL1 != null) {
                y0 -= textPaintL.fontMetrics.bottom / 2
                canvas.drawText(stringL1!!, x0, y0, textPaintL)
            }
            if (stringL2 != null) {
                canvas.drawText(stringL2!!, x0, y1 - textPaintL.fontMetrics.bottom / 2, textPaintL)
            }
            if (stringR != null) {
                canvas.drawText(stringR!!, x0, y2 - textPaintR.fontMetrics.bottom / 2, textPaintR)
            }
        } else {
            // Two left rows at half the text height. R is drawn right-aligned at full text height
            // on the same baseline as L2.
            val x0 = textRect.left
            val x1 = textRect.right
            val y0 = textRect.top + textRect.height() / 2
            val y1 = textRect.bottom
            textPaintL.textSize = textRect.height() / 2
            textPaintR.textSize = textRect.height()
            textPaintR.textAlign = Paint.Align.RIGHT
            if (stringL1 != null) {
                canvas.drawText(stringL1!!, x0, y0 - textPaintL.fontMetrics.bottom / 2, textPaintL)
            }
            if (stringL2 != null) {
                canvas.drawText(stringL2!!, x0, y1 - textPaintL.fontMetrics.bottom / 2, textPaintL)
            }
            if (stringR != null) {
                canvas.drawText(stringR!!, x1, y1 - textPaintR.fontMetrics.bottom / 2, textPaintR)
            }
        }
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    fun drawCellInfoView(cellInfo: ICell, latLng: LatLng) {
        // Only LTE also needs the location, for the TA filter. Any other ICell type leaves the
        // view unchanged.
        when (cellInfo) {
            is CellLte -> {
                drawCellInfoView(cellInfo, latLng)
            }
            is CellNr -> {
                drawCellInfoView(cellInfo)
            }
            is CellWcdma -> {
                drawCellInfoView(cellInfo)
            }
            else -> {
            }
        }
    }

    /**
     * For WCDMA, signal.dbm is fed in as the bar value, so it is scaled and coloured on the same
     * -140..-50 range as RSRP.
     */
    private fun drawCellInfoView(cellInfo: CellWcdma) {
        this.drawCellInfoView(
            CellInfoViewVO(
            rsrp = cellInfo.signal.dbm,
            l1 = "LAC-UCID: ${cellInfo.lac}-${cellInfo.ucid}",
            l2 = "RNC-CID: ${cellInfo.rnc}-${cellInfo.cid}",
            r = "",
            bgColor = getColorByMnc(cellInfo.network?.mcc, cellInfo.network?.mnc)
            )
        )
    }

    /**
     * Strings are compared exactly, so an MNC of "00" does not match "0". A null MCC, or any MCC
     * other than "440" or "441", gets colorForeign. An unlisted MNC under "440" falls to the same
     * resource as "0" under "441".
     */
    fun getColorByMnc(mccString: String?, mncString: String?): Int {
        return when (mccString) {
            "440" -> when (mncString) {
                "10" -> ContextCompat.getColor(context, R.color.colorDocomo)
                "11" -> ContextCompat.getColor(context, R.color.colorRakuten)
                "50" -> ContextCompat.getColor(context, R.color.colorAu)
                "51" -> ContextCompat.getColor(context, R.color.colorAu)
                "52" -> ContextCompat.getColor(context, R.color.colorAu)
                "53" -> ContextCompat.getColor(context, R.color.colorAu)
                else -> ContextCompat.getColor(context, R.color.colorSoftbank) // others
            }

            "441" -> when (mncString) {
                "0" -> ContextCompat.getColor(context, R.color.colorSoftbank)
                "10" -> ContextCompat.getColor(context, R.color.colorAu)
                else -> ContextCompat.getColor(
                    context,
                    R.color.colorForeign
                )
            }

            else -> ContextCompat.getColor(context, R.color.colorForeign)
        }
    }

    @Suppress("NestedLambdaShadowedImplicitParameter")
    private fun drawCellInfoView(cellInfo: CellLte, latLng: LatLng) {
        // With "bwFromEarfcn" on, the reported bandwidth is ignored and only the EARFCN table
        // below is used. With it off, the table is consulted only when the reported bandwidth is
        // null.
        val bwFromEarfcn =
            Utils.getPreferenceBoolean("bwFromEarfcn", false)
        // Fall back to the bandwidth known for the EARFCN
        val channelWidth: Int? = (if (!bwFromEarfcn) cellInfo.bandwidth else null)
            ?: if (cellInfo.band?.downlinkEarfcn == 1500) {
                20000
            } else if (cellInfo.band?.downlinkEarfcn == 1575) {
                5000
            } else {
                null
            }

        // The width is divided as an integer, so 20000 shows as "20MHz"; a value such as 1400
        // would show as "1MHz".
        val bwStr = if (channelWidth != null) {
            "${channelWidth / 1000}MHz"
        } else {
            "-"
        }


        // With "countermeasuresForTaNotBeingUpdated" on, an unchanged ECI and TA pair is trusted
        // only within 78 m of where it was first stored. Past that distance it shows "-" until the
        // ECI or TA changes and a new baseline is stored. prevTaLL is not moved while the pair
        // stays the same, so the distance is always measured from the first sighting.
        val timingAdvance: Int? = if (Utils.getPreferenceBoolean(
                "countermeasuresForTaNotBeingUpdated", false
            )
        ) { // Determine by distance instead of time
            if (prevEci == cellInfo.eci && prevTa == cellInfo.signal.timingAdvance) {
                val distance =
                    SphericalUtil.computeDistanceBetween(prevTaLL, latLng)
                if (distance < 78.0) { // meters
                    cellInfo.signal.timingAdvance
                } else {
                    null
                }
            } else {
                prevEci = cellInfo.eci
                prevTa = cellInfo.signal.timingAdvance
                prevTaLL = LatLng(latLng.latitude, latLng.longitude)
                cellInfo.signal.timingAdvance
            }
        } else {
            cellInfo.signal.timingAdvance
        }

        val taString: String = if (timingAdvance != null) {
            "$timingAdvance"
        } else {
            "-"
        }

        // Int.MAX_VALUE is treated as unavailable, the same as null.
        val pci: String = if (cellInfo.pci != null && cellInfo.pci != Int.MAX_VALUE) {
            "${cellInfo.pci}"
        } else {
            "-"
        }

        // RSRP is truncated toward zero by toInt, so -95.7 draws as -95.
        val cellInfoViewVO = CellInfoViewVO(
            rsrp = cellInfo.signal.rsrp?.toInt(),
            l1 = "eNB-LCID: ${cellInfo.enb}-${cellInfo.cid}",
            l2 = "PCI: $pci  BW: $bwStr",
            r = "TA: ${taString}",
            bgColor = getColorByMnc(cellInfo.network?.mcc, cellInfo.network?.mnc)
        )
        this.drawCellInfoView(cellInfoViewVO)
    }

    private fun drawCellInfoView(cellInfo: CellNr) {
        this.drawCellInfoView(
            CellInfoViewVO(
            rsrp = cellInfo.signal.dbm,
            l1 = "NCI: ${cellInfo.nci}",
            l2 = "PCI: ${cellInfo.pci}",
            r = "",
            bgColor = getColorByMnc(cellInfo.network?.mcc, cellInfo.network?.mnc)
            )
        )
    }

    /**
     * With a null rsrp, drawBar draws the empty out-of-service bar under placeholder LTE labels.
     */
    fun drawCellInfoViewOutOfService() {
        this.drawCellInfoView(
            CellInfoViewVO(
            rsrp = null,
            l1 = "eNB-LCID: -",
            l2 = "PCI: -  BW: -",
            r = "TA: -",
            bgColor = ContextCompat.getColor(context, R.color.colorForeign)
        ))
    }


    /**
     * Empty strings are non-null, so drawText still draws them, producing nothing visible over the
     * dark background.
     */
    fun drawCellInfoViewNull() {
        this.drawCellInfoView(CellInfoViewVO(
            rsrp = null,
            l1 = "",
            l2 = "",
            r = "",
            bgColor = ContextCompat.getColor(context, R.color.colorThemeIndependentDark)
        ))
    }


    /**
     * All view state flows through here. A null bgColor keeps the previous background. invalidate
     * only schedules onDraw, so several calls before the next frame result in one draw of the last
     * values.
     */
    fun drawCellInfoView(vo: CellInfoViewVO) {
        if (vo.bgColor != null) this.setBackgroundColor(vo.bgColor)
        this.cellRsrp = vo.rsrp
        this.stringL1 = vo.l1
        this.stringL2 = vo.l2
        this.stringR = vo.r
        this.invalidate()
    }

}
