/*
 * Maps between flat channel numbers and cabinet, floor and in-floor positions for a fixed-size
 * layout. All range math derives from slotsPerCabinet and slotsPerFloor, so locationOf, floorRange
 * and channelRange share one numbering and agree with each other.
 */
package com.talvovik.vending.business.model

/**
 * 柜体形态：1~3 台柜，每台 1~12 层，每层 1~20 货道；货道编号按「柜优先、层次之、列最末」连续分配。
 *
 * init 校验保证任意构造出来的 layout 都合法；[sanitized] 把越界参数钳位到合法范围后再构造。
 */
data class CabinetLayout(
    val cabinets: Int = DEFAULT_CABINETS,
    val floorsPerCabinet: Int = DEFAULT_FLOORS,
    val slotsPerFloor: Int = DEFAULT_SLOTS_PER_FLOOR,
) {
    /**
     * Runs on every construction, including copy, so a copy with an out-of-range value throws
     * IllegalArgumentException instead of clamping.
     */
    init {
        require(cabinets in 1..MAX_CABINETS) { "柜数必须在 1–$MAX_CABINETS" }
        require(floorsPerCabinet in 1..MAX_FLOORS) { "每柜层数必须在 1–$MAX_FLOORS" }
        require(slotsPerFloor in 1..MAX_SLOTS_PER_FLOOR) { "每层货道数必须在 1–$MAX_SLOTS_PER_FLOOR" }
    }

    val slotsPerCabinet: Int get() = floorsPerCabinet * slotsPerFloor
    val totalSlots: Int get() = cabinets * slotsPerCabinet

    /** 每层视觉行数：每行 [COLUMNS] 格，向上取整。 */
    val rowsPerFloor: Int get() = (slotsPerFloor + COLUMNS - 1) / COLUMNS

    /** 把货道编号映射到 柜/层/列；越界返回 null。 */
    fun locationOf(channel: Int): CabinetLocation? {
        // With the defaults 1/6/10, totalSlots is 60, so channel 0 or 61 returns null.
        if (channel !in 1..totalSlots) return null
        val idx = channel - 1
        // For example, with layout 2/6/10, channel 75 gives idx 74, cabinet index 1, rem 14, floor
        // index 1 and position 5, which is cabinet 2, floor 2, fifth slot.
        val cabinet = idx / slotsPerCabinet
        val rem = idx % slotsPerCabinet
        val floor = rem / slotsPerFloor
        return CabinetLocation(
            cabinet = cabinet + 1,
            floor = floor + 1,
            indexInFloor = rem % slotsPerFloor + 1,
            channel = channel,
        )
    }

    /** 某柜某层的全部货道编号范围；越界返回 null。 */
    fun floorRange(cabinet: Int, floor: Int): IntRange? {
        if (cabinet !in 1..cabinets || floor !in 1..floorsPerCabinet) return null
        // For example, cabinet 2, floor 3 with 6 floors of 10 gives start 60+20+1=81, so the range
        // is 81..90.
        val start = (cabinet - 1) * slotsPerCabinet + (floor - 1) * slotsPerFloor + 1
        return start until (start + slotsPerFloor)
    }

    /** 一台柜的全部货道编号范围；越界返回 null。 */
    fun channelRange(cabinet: Int): IntRange? {
        if (cabinet !in 1..cabinets) return null
        val start = (cabinet - 1) * slotsPerCabinet + 1
        return start until (start + slotsPerCabinet)
    }

    /** 柜名：一号柜/二号柜/三号柜，其余为「N 号柜」。 */
    fun cabinetName(cabinet: Int): String = CABINET_NAMES.getOrElse(cabinet - 1) { "$cabinet 号柜" }

    companion object {
        const val MAX_CABINETS = 3
        const val MAX_FLOORS = 12
        /** 视觉每行格数。 */
        const val COLUMNS = 5
        const val DEFAULT_CABINETS = 1
        const val DEFAULT_FLOORS = 6
        /** 默认每层货道数。 */
        const val DEFAULT_SLOTS_PER_FLOOR = 10
        const val MAX_SLOTS_PER_FLOOR = 20

        /** 把各参数钳位到合法范围后构造 layout。 */
        fun sanitized(cabinets: Int, floors: Int, perFloor: Int): CabinetLayout =
            CabinetLayout(
                cabinets = cabinets.coerceIn(1, MAX_CABINETS),
                floorsPerCabinet = floors.coerceIn(1, MAX_FLOORS),
                slotsPerFloor = perFloor.coerceIn(1, MAX_SLOTS_PER_FLOOR),
            )

        val CABINET_NAMES = listOf("一号柜", "二号柜", "三号柜")
    }
}
