/*
 * Collects letter and digit card keystrokes until either maxChars is reached or Enter arrives
 * after at least minChars. Each feed call returns a Feed telling the caller to wait, finish or
 * ignore. The buffer is never cleared on its own, so the caller reads peek and then calls reset.
 */
package com.talvovik.vending.sale

/** Pure accumulator for card keystrokes; callers own the thread. */
class CardKeyBuffer(
    private val maxChars: Int = DEFAULT_MAX_CHARS,
    private val minChars: Int = DEFAULT_MIN_CHARS,
) {
    sealed class Feed {
        object NeedMore : Feed()
        object Complete : Feed()
        object Ignored : Feed()
    }

    private val raw = StringBuilder()

    val length: Int get() = raw.length
    fun peek(): String = raw.toString()
    fun reset() { raw.setLength(0) }
    fun isAllDigits(): Boolean = raw.isNotEmpty() && raw.all { it.isDigit() }

    fun feedChar(ch: Char): Feed {
        if (!ch.isLetterOrDigit()) return Feed.Ignored
        // Once the buffer is full, further characters are dropped: with the default 32, the 32nd
        // character returns Complete and the 33rd returns Ignored.
        if (raw.length >= maxChars) return Feed.Ignored
        raw.append(ch)
        return if (raw.length >= maxChars) Feed.Complete else Feed.NeedMore
    }

    /**
     * Enter leaves the buffer as it is: with the default minimum of 4, Enter after 3 characters is
     * Ignored and those characters stay.
     */
    fun feedEnter(): Feed = if (raw.length >= minChars) Feed.Complete else Feed.Ignored

    companion object {
        const val DEFAULT_MIN_CHARS = 4
        const val DEFAULT_MAX_CHARS = 32
    }
}
