/*
 * One board found by a station scan, with its decoded fields and raw reply.
 */
package com.talvovik.vending.hardware.hal

data class StationScanHit(
    val station: Int,
    val stationHex: String,
    val deviceType: String,
    val status: String,
    val rawHex: String,
)
