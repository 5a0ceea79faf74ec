package com.talvovik.vending.hardware.hal

/**
 * 单张板卡的接线配置。
 * @param busKey 串口逻辑身份
 * @param slaveId 485 从站地址
 */
data class BoardEntry(
    val boardId: Int,
    val busKey: String,
    val slaveId: Int,
    val channelCount: Int = 100,
    val slotCount: Int = DEFAULT_SLOT_COUNT
) {
    /**
     * Legacy prefs migration also falls back to this when no slot count is stored.
     */
    companion object {
        /** 未知槽位物理容量时的兜底值。 */
        const val DEFAULT_SLOT_COUNT = 60
    }
}
