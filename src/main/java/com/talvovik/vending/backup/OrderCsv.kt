/*
 * Renders orders as CSV text with a header row and CRLF-terminated rows, passing every cell
 * through escape, which SlotCsv also reuses. Timestamps are formatted in the given time zone,
 * which defaults to the JVM's.
 */
package com.talvovik.vending.backup

import com.talvovik.vending.business.model.Order
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 把订单列表渲染成 CSV 文本（一行一单，带表头）。纯 JVM。 */
object OrderCsv {

    val HEADER: List<String> = listOf(
        "订单号", "创建时间", "完成时间", "状态",
        "货道号", "数量", "单价(分)", "金额(分)",
        "卡ID", "账户ID", "备注"
    )

    /**
     * 返回纯字符串，不含 UTF-8 BOM。
     */
    fun build(orders: List<Order>, timeZone: TimeZone = TimeZone.getDefault()): String {
        // Creating a formatter on each call keeps SimpleDateFormat's mutable state out of the
        // shared object.
        val dateFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
            this.timeZone = timeZone
        }
        val sb = StringBuilder()
        sb.append(HEADER.joinToString(",") { escape(it) }).append("\r\n")
        for (order in orders) {
            // When order.line is null, the channel, quantity and unit price cells are left empty.
            val row = listOf(
                order.id,
                formatTime(order.createdAt, dateFmt),
                formatTime(order.finishedAt, dateFmt),
                order.state.name,
                order.line?.logicalChannel?.toString().orEmpty(),
                order.line?.qty?.toString().orEmpty(),
                order.line?.priceCents?.toString().orEmpty(),
                order.amountCents.toString(),
                order.cardId?.toString().orEmpty(),
                order.accountId?.toString().orEmpty(),
                order.note ?: ""
            )
            sb.append(row.joinToString(",") { escape(it) }).append("\r\n")
        }
        return sb.toString()
    }

    /** UTF-8 字节序标记。 */
    const val UTF8_BOM = "\uFEFF"

    /**
     * RFC 4180：含逗号/引号/换行 → 整段双引号，内部 " 转义成 ""。
     * 前导 `= + - @` → 单引号转义。
     */
    fun escape(value: String?): String {
        if (value == null) return ""
        val safe =
            if (value.isNotEmpty() && value[0] in FORMULA_PREFIXES) "'$value" else value
        if (safe.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            // For example, a"b,c becomes "a""b,c" with the inner quote doubled.
            return "\"${safe.replace("\"", "\"\"")}\""
        }
        return safe
    }

    private const val FORMULA_PREFIXES = "=+-@"

    /**
     * Null, zero or negative timestamps produce an empty cell.
     */
    private fun formatTime(epochMillis: Long?, fmt: SimpleDateFormat): String =
        if (epochMillis == null || epochMillis <= 0) "" else fmt.format(Date(epochMillis))
}
