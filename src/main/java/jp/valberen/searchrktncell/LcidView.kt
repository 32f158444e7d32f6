/*
 * Shows a table of the 256 local cell numbers of one eNB and marks which are known from the MLS
 * cell map, from loaded KmlParser ECI indexes, and from cells passed to drawLcid. setMls and
 * setMymap replace their indexes, while drawLcid adds to the radio index and then repaints. Every
 * ECI is split into eNB = eci / 256 and LCID = eci % 256, e.g. 25601 gives eNB 100, LCID 1. Only
 * rows holding a known LCID are shown, and only 12 columns unless an LCID above 12 or equal to 0
 * is known.
 */
package jp.valberen.searchrktncell

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat

import jp.valberen.searchrktncell.data.MlsCellInfo

class LcidView : TableLayout {
    /**
     * Whether all 24 columns are visible; stored so that width-triggered resizes reuse the last
     * choice.
     */
    private var over12: Boolean = false
    private var prevWidth: Int = 0
    private val mlsMap = mutableMapOf<Int, MutableSet<Int>>()
    private val mymapMap = mutableMapOf<Int, MutableSet<Int>>()
    /**
     * Accumulates across drawLcid calls and is never cleared.
     */
    private val radioInfoMap = mutableMapOf<Int, MutableSet<Int>>()
    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(attrs)
    }
    private fun init(attrs: AttributeSet?) {
        val typeface = Typeface.createFromAsset(context.assets, "Abel-Regular.ttf")
        // Builds 11 rows of 24 cells. Cell number iy*24+ix+1 runs from 1 to 264: 1 to 255 show
        // their number, 264 shows 0, and 256 to 263 stay blank. Rows start hidden until drawLcid
        // finds something in them.
        for(iy in 0 until 11) {
            val r = TableRow(context).apply{visibility = View.GONE}
            addView(r)
            val lp = r.layoutParams as TableLayout.LayoutParams
            lp.weight = 1.0f
            lp.gravity = Gravity.CENTER
            for(ix in 0 until 24){
                val t = TextView(context)
                val num = iy * 24 + ix + 1
                if(1 <= num && num < 256){
                    t.text = "${num}"
                }else if(num == 264){
                    t.text = "0"
                }
                t.maxLines = 1
                t.gravity = Gravity.CENTER
                t.typeface = typeface
                r.addView(t)
                val lpt = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.MATCH_PARENT)
                lpt.weight =1.0f
                t.layoutParams = lpt
            }
        }
        // Text size depends on width, so it is recomputed whenever layout produces a new width.
        viewTreeObserver.addOnGlobalLayoutListener {
            if(prevWidth != width) {
                prevWidth = width
                setTextSize()
            }
        }
    }
    /**
     * Null keeps the stored over12. Example: at 360 dp wide, size1 is 22.5 with 12 columns or
     * 11.25 with 24, and size2 is 7.5. The label length indexes sizeAry, so blank, one- and
     * two-digit labels get size1 and three-digit labels get size2.
     */
    private fun setTextSize(over12_in: Boolean? = null){
        over12_in?.let{over12 = it}
        val metrics = context.resources.displayMetrics
        val size1 = if(over12){
            width / metrics.density / 2 / 24 * 1.5f
        }else{
            width / metrics.density / 2 / 12 * 1.5f
        }
        val size2 = width / metrics.density / 3 / 24 * 1.5f
        val sizeAry = arrayOf(size1,size1,size1,size2)
        for(iy in 0 until 11) {
            val r = getChildAt(iy) as TableRow
            for(ix in 0 until 24) {
                val t = r.getChildAt(ix) as TextView
                t.width = width / 24
                t.textSize = sizeAry[t.text.length]
            }
        }
    }
    /**
     * Replaces the MLS index with the keys of cidMap, grouped as eNB to a set of LCIDs.
     */
    fun setMls(cidMap : Map<Long, MlsCellInfo>){
        mlsMap.clear()
        for(eci in cidMap.keys){
            val eNB = (eci / 256L).toInt()
            val lcid = (eci % 256L).toInt()
            if(!mlsMap.containsKey(eNB))
                mlsMap.put(eNB, mutableSetOf<Int>())
            mlsMap[eNB]?.add(lcid)
        }
    }
    /**
     * Merges the ECI keys of every non-null parser into one freshly cleared index.
     */
    fun setMymap(kmlParserAry :Array<KmlParser?>){
        mymapMap.clear()
        for(kmlParser in kmlParserAry) {
            if (kmlParser != null) {
                for (eci in kmlParser.eciMap.keys) {
                    val eNB = (eci / 256L).toInt()
                    val lcid = (eci % 256L).toInt()
                    if (!mymapMap.containsKey(eNB))
                        mymapMap.put(eNB, mutableSetOf<Int>())
                    mymapMap[eNB]?.add(lcid)
                }
            }
        }
        Log.d("SETMYMAP", "${mymapMap.size}")
    }
    fun drawLcid(eci : Long){
        val eNB = (eci / 256L).toInt()
        val lcid = (eci % 256L).toInt()
        if(!radioInfoMap.containsKey(eNB))
            radioInfoMap.put(eNB, mutableSetOf<Int>())
        radioInfoMap[eNB]?.add(lcid)

        val mlsSet = mlsMap[eNB]
        val mymapSet = mymapMap[eNB]
        val radioInfoSet = radioInfoMap[eNB]
        var over12 = false
        // Switches to 24 columns when any source holds an LCID from 13 to 255 for this eNB; LCID 0
        // is checked next because it sits in the grid's last cell.
        loop@for(lcid in 13..256-1){
            if(mlsSet?.contains(lcid) == true){
                over12 = true
                break@loop
            }
            if(mymapSet?.contains(lcid) == true){
                over12 = true
                break@loop
            }
            if(radioInfoSet?.contains(lcid) == true){
                over12 = true
                break@loop
            }
        }
        if(mlsSet?.contains(0) == true){
            over12 = true
        }
        if(mymapSet?.contains(0) == true){
            over12 = true
        }
        if(radioInfoSet?.contains(0) == true){
            over12 = true
        }
        setTextSize(over12)

        // Repeats init's numbering so each cell's LCID matches its label; blank cells keep lcid -1
        // and are left untouched.
        for(iy in 0 until 11) {
            val r = getChildAt(iy) as TableRow
            var existRow = false
            for(ix in 0 until 24) {

                val num = iy * 24 + ix + 1
                var lcid: Int = -1
                if(1 <= num && num < 256){
                    lcid = num
                }else if(num == 264){
                    lcid = 0
                }
                if(lcid != -1){
                    val t = r.getChildAt(ix) as TextView

                    // Background is the brand colour when MLS knows the LCID, otherwise gray. Text
                    // is white for a radio sighting, black for a map-file entry, and otherwise
                    // matches the background so the number is invisible. Any of the three sources
                    // makes the row visible.
                    var backColor = Color.GRAY
                    var frontColor: Int
                    if(mlsSet?.contains(lcid) == true) {
                        backColor = ContextCompat.getColor(context, R.color.colorRakuten)
                        existRow = true
                    }
                    if(radioInfoSet?.contains(lcid) == true) {
                        frontColor = Color.WHITE
                        existRow = true
                    }else{
                        if(mymapSet?.contains(lcid) == true) {
                            frontColor = Color.BLACK
                            existRow = true
                        }else{
                            frontColor = backColor
                        }
                    }
                    t.setBackgroundColor(backColor)
                    t.setTextColor(frontColor)
                    // In 12-column mode, cells from the 13th column onward are hidden.
                    t.visibility = if(!over12 && ix >= 12) {
                        View.GONE}else{
                        View.VISIBLE
                    }
                }
            }
            r.visibility = if(existRow){View.VISIBLE}else{View.GONE}
        }
    }
}
