/*
 * Holds a price being typed key by key as a raw string. digit, dot and backspace edit the string
 * in place, and it is parsed to whole cents only when read. An empty string means not entered: it
 * shows as "0.00" but reads as null.
 */
package com.talvovik.vending.admin

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * 单价的逐键输入模型：按键一位一位追加，内部保存输入中的金额字符串
 * （最多两位小数、整数部分最多 5 位）。
 *
 * 输入途中允许 “0.”“12.” 这类不完整的中间态，只在读取分数时才解析。
 *
 * 这是纯内存计算，不涉及售货/发货/退款动作。
 *
 * @property text 当前显示文本；空时按 “0.00” 展示。内部只保存用户输入过的内容。
 */
class PriceEntry(initialCents: Long = 0L) {

    /**
     * A seed of 1500 becomes "15.00", which already has two decimals, so digit ignores new keys
     * until backspace removes some.
     */
    private var raw: String = if (initialCents <= 0) "" else format(initialCents)

    /** 展示文本。空时显示 "0.00"，不修改内部状态。 */
    val text: String get() = raw.ifEmpty { "0.00" }

    /**
     * 当前值对应的整数分。未填写或无法解析时返回 null。
     */
    val centsOrNull: Long? get() = toCentsOrNull()

    /** 清空为未填写状态。 */
    fun clear() { raw = "" }

    /**
     * 用已有的分直接设值。cents<=0 视为未填写；负数抛出异常。
     */
    fun set(cents: Long) {
        require(cents >= 0) { "单价不能为负" }
        raw = if (cents <= 0) "" else format(cents)
    }

    /** 删除最后一位；已空则无操作。 */
    fun backspace() {
        if (raw.isNotEmpty()) raw = raw.dropLast(1)
    }

    /**
     * 追加一个数字 0–9。小数点后最多 2 位；小数点前整数部分最多 5 位。
     * 整数部分只有 "0" 时，新数字替换这个 "0"。
     */
    fun digit(c: Char) {
        require(c in '0'..'9') { "不是数字：$c" }
        val dot = raw.indexOf('.')
        when {
            // Once a dot exists, only the decimal count limits input; the five-character cap below
            // applies only before the dot, so "12345" blocks a sixth digit but "12345." still
            // accepts decimals.
            dot >= 0 -> {
                val decimals = raw.length - dot - 1
                if (decimals >= 2) return   // 已满两位小数
            }
            raw == "0" -> { raw = "$c"; return }  // 前导零替换
            raw.length >= 5 -> return             // 整数部分最多 5 位
        }
        raw = raw + c
    }

    /**
     * 追加小数点。已有小数点时不允许再追加；空时补 “0.”。
     */
    fun dot() {
        if (raw.contains('.')) return
        raw = if (raw.isEmpty()) "0." else raw + "."
    }

    /**
     * 当前输入对应的分数；为空（含只有 “.” 的情况）或无法解析时返回 null。
     * 末尾的小数点会被忽略。
     */
    fun toCentsOrNull(): Long? {
        val cleaned = raw.trimEnd('.')   // "12." → "12"
        if (cleaned.isEmpty()) return null
        return try {
            // UNNECESSARY throws instead of rounding a third decimal, and the catch turns that
            // into null. "12.5" becomes 12.50 and then 1250.
            val money = java.math.BigDecimal(cleaned).setScale(2, java.math.RoundingMode.UNNECESSARY)
            money.movePointRight(2).longValueExact()
        } catch (e: Throwable) {
            null
        }
    }

    companion object {
        /** 分 -> 金额文本（两位小数），如 1500 -> "15.00"。 */
        fun format(cents: Long): String =
            java.math.BigDecimal.valueOf(cents).movePointLeft(2)
                .setScale(2, java.math.RoundingMode.UNNECESSARY).toPlainString()
    }
}
