/*
 * Fills the contents of Google Maps info windows for markers whose tag is a LogVO, showing cell,
 * TAC, PCI, RSRP and TA lines. getInfoWindow returns null, so the map keeps its default frame and
 * asks getInfoContents. Any other tag also yields null, which leaves the default contents.
 */
package jp.valberen.searchrktncell

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import jp.valberen.searchrktncell.data.CellId
import jp.valberen.searchrktncell.data.LogVO
import jp.valberen.searchrktncell.util.RmCellClassification

class CustomInfoWindowAdapter(newActivity: Activity): GoogleMap.InfoWindowAdapter {
  /**
   * Inflated once and reused for every marker; each call overwrites all four texts before the view
   * is returned.
   */
  private val trailInfoContents: View   = newActivity.layoutInflater.inflate(R.layout.trail_info_contents, null)
  override fun getInfoWindow(marker: Marker): View? {
    return null
  }
  override fun getInfoContents(marker: Marker): View? {
    var view: View? = null
    if(marker.tag is LogVO){
      val tag = marker.tag as LogVO
      renderTrailInfoContents(tag, trailInfoContents)
      view = trailInfoContents
    }
    return view
  }
  /**
   * The title splits the cell identity into eNB and sector; every line ends with the first element
   * of the matching RmCellClassification lookup.
   */
  private fun renderTrailInfoContents(logVO: LogVO, view: View){
    val txtTitle  :TextView = view.findViewById(R.id.title)
    val txtSnippet1   :TextView = view.findViewById(R.id.snippet1)
    val txtSnippet2   :TextView = view.findViewById(R.id.snippet2)
    val txtSnippet3   :TextView = view.findViewById(R.id.snippet3)
    val ci = CellId(logVO.ci)
    val enbInfo = RmCellClassification.getEnbInfo(ci.eNB)
    val tacInfo = RmCellClassification.getTacInfo(logVO.tac)
    val pciInfo = RmCellClassification.getPciInfo(logVO.pci)
    txtTitle.text    = "${ci.eNB}-${ci.sector} (${enbInfo.first})"
    txtSnippet1.text = "TAC:${logVO.tac} (${tacInfo.first})"
    txtSnippet2.text = "PCI:${logVO.pciStr()} (${pciInfo.first})"
    txtSnippet3.text = "RSRP:${logVO.rsrp} TA:${logVO.taStr()}"
  }
}
