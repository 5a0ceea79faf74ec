/*
 * The three outcomes of a station change: confirmed by readback, written but unconfirmed, or
 * refused.
 */
package com.talvovik.vending.hardware.hal

sealed class StationChangeResult {
    data class Success(
        val from: Int,
        val to: Int,
        val readValue: Int,
        val rawHex: String,
        val configWarning: String? = null,
    ) : StationChangeResult()

    /** 写命令已下发，但按新站号读不回：可能已生效也可能未生效。 */
    data class Unconfirmed(
        val from: Int,
        val to: Int,
        val detail: String,
    ) : StationChangeResult() {
        /**
         * Built only from the target station, so the text never includes detail.
         */
        val message: String
            get() = "板卡可能已改站号但未确认，请重新扫描（目标站号 $to）"
    }

    data class Rejected(val reason: String) : StationChangeResult()
}
