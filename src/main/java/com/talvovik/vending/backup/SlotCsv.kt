/*
 * Renders slots as CSV text with a header and one CRLF-terminated row per slot, escaping each cell
 * through OrderCsv.escape.
 */
package com.talvovik.vending.backup

import com.talvovik.vending.business.inventory.slotStatusLabel
import com.talvovik.vending.business.model.Slot

/** 把货道列表渲染成 CSV 文本（一行一货道，带表头）。纯 JVM。 */
object SlotCsv {

    val HEADER: List<String> = listOf(
        "货道号", "售价(分)", "库存", "容量", "占位", "状态", "状态说明"
    )

    fun build(slots: List<Slot>): String {
        val sb = StringBuilder()
        sb.append(HEADER.joinToString(",") { OrderCsv.escape(it) }).append("\r\n")
        // 按货道号升序
        for (slot in slots.sortedBy { it.logicalChannel }) {
            // Status appears twice: first the enum name, then the readable label from
            // slotStatusLabel.
            val row = listOf(
                slot.logicalChannel.toString(),
                slot.priceCents.toString(),
                slot.stock.toString(),
                slot.capacity.toString(),
                slot.reserved.toString(),
                slot.status.name,
                slotStatusLabel(slot.status)
            )
            sb.append(row.joinToString(",") { OrderCsv.escape(it) }).append("\r\n")
        }
        return sb.toString()
    }
}
