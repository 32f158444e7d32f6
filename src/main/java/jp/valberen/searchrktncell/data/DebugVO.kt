package jp.valberen.searchrktncell.data

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * デバッグ用データ
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class DebugVO(
        val accuracy: Float = 0.0f,
        val bearing: Float = 0.0f,
        val bearingAccuracyDegrees: Float = 0.0f,
        val speed: Float = 0.0f,
        val speedAccuracyMetersPerSecond: Float = 0.0F
)
