package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.SlotStatus

/** 把状态码转为中文标签。 */
fun slotStatusLabel(status: SlotStatus): String = when (status) {
    // This is exhaustive: a new SlotStatus value won't compile until it is labelled here.
    SlotStatus.NORMAL -> "正常"
    SlotStatus.LOW -> "低库存"
    SlotStatus.SOLD_OUT -> "售罄"
    SlotStatus.OUT_OF_STOCK -> "缺货待补"
    SlotStatus.FAULT -> "故障"
    SlotStatus.SUSPENDED -> "已停售"
    SlotStatus.UNAVAILABLE -> "不可用"
}
