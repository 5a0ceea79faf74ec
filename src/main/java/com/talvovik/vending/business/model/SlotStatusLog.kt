package com.talvovik.vending.business.model

/**
 * 货道状态流水：记录一次 [SlotStatus] 变更（从 [fromStatus] 到 [toStatus]），
 * 附带原因 [reason] 与操作者 [operator]。
 */
data class SlotStatusLog(
    val logId: Long = 0,
    val logicalChannel: Int,
    val fromStatus: SlotStatus,
    val toStatus: SlotStatus,
    val reason: String? = null,
    val operator: String? = null,
    val createdAt: Long = 0
)
