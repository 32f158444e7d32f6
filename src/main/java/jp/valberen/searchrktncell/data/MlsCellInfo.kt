/*
 * Holds a cell's coordinates, area and cell number, read by Jackson ignoring unknown fields.
 */
package jp.valberen.searchrktncell.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MlsCellInfo(
        val lat: Double,
        val lon: Double,
        val area: Int,
        val cell: Long)
