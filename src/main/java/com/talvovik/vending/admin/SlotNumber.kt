/*
 * Holds the keypad digits as a string and clamps every write into 0..max. value parses that string
 * and falls back to 0.
 */
package com.talvovik.vending.admin

/** 数字键盘的输入值（最多 3 位，不超过 max）。 */
class SlotNumber(initial: Int, val max: Int = MAX_DEFAULT) {

    companion object {
        const val MAX_DEFAULT = 99
        const val MAX_DIGITS = 3
    }

    private var digits = initial.coerceIn(0, max).toString()

    val text: String get() = digits
    val value: Int get() = digits.toIntOrNull() ?: 0

    fun digit(ch: Char) {
        if (!ch.isDigit()) return
        // A lone 0 is dropped first, so typing 5 after 0 gives 5, not 05.
        if (digits == "0") digits = ""
        if (digits.length >= MAX_DIGITS) return
        // 拼接后若越上限则夹到上限。
        val next = (digits + ch).toIntOrNull() ?: return
        // With max 99, typing 9, 9, 9 builds 999 on the third key, which is clamped back to 99.
        digits = next.coerceAtMost(max).toString()
    }

    fun backspace() {
        digits = if (digits.length <= 1) "0" else digits.dropLast(1)
    }

    fun clear() { digits = "0" }

    fun plus(step: Int = 1) { set(value + step) }
    fun minus(step: Int = 1) { set(value - step) }

    /** 直接赋值，夹到 0..max。 */
    fun set(newValue: Int) { digits = newValue.coerceIn(0, max).toString() }

    /** 确认键：夹到合法范围并写回。 */
    fun commit(min: Int = 0): Int {
        // The lower bound is clamped into 0..max too, so a min above max still gives max.
        val v = value.coerceIn(min.coerceIn(0, max), max)
        digits = v.toString()
        return v
    }
}
