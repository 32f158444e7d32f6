/*
 * Holds one cell's position, area and number, read by Jackson, which skips unknown JSON fields.
 */
package jp.valberen.searchrktncell

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MlsCellInfo(
    val lat: Float,
    val lon: Float,
    val area: Int,
    val cell: Int
)
