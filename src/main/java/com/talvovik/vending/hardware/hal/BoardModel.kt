/*
 * Lists the supported driver board models, each tied to a protocol profile and a station-number
 * range; of resolves a stored id string back to a model.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.serial.SerialParity

/**
 * 驱动板型号。站号取值范围由型号决定：HRC 为 1-3，ADH815 为 1-4。
 */
enum class BoardModel(
    val id: String,
    val displayName: String,
) {
    HRC("hrc", "HRC 驱动板"),
    ADH815("adh815", "ADH815 驱动板"),
    ;

    /**
     * Takes the shared default profile; BoardLink overrides its slaveId per board.
     */
    val profile: BoardProfile
        get() = when (this) {
            HRC -> BoardProfiles.HRC
            ADH815 -> BoardProfiles.ADH815
        }

    /** 允许的站号区间（从 1 起，按型号取上限）。 */
    val slaveRange: IntRange
        get() = when (this) {
            // HRC accepts stations 1 to 3.
            HRC -> 1..3
            // ADH815 accepts stations 1 to 4.
            ADH815 -> 1..4
        }

    /** 两款板均无校验位。 */
    val parity: SerialParity
        get() = SerialParity.NONE

    /** 一路总线上的板数。 */
    val boardsPerBus: Int
        get() = 3

    /** 默认站号。 */
    val defaultSlaveId: Int
        get() = 1

    companion object {
        /**
         * Matches on id, not the enum name, so "HRC" does not match; unknown or null ids give
         * null.
         */
        fun of(id: String?): BoardModel? = values().firstOrNull { it.id == id }
    }
}
