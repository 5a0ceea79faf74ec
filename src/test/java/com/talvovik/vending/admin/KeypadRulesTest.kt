/*
 * Unit-tests the keypad rules in PriceEntry and SlotNumber without Android. PriceEntry gets one
 * key at a time, a dot for '.' and a digit otherwise. Its text starts at 0.00 with no cents until
 * typed, drops a leading zero, keeps five integer digits and two decimals, and ignores a second
 * dot. SlotNumber caps typed values by max, 99 unless given, and commit raises the value to min.
 */
package com.talvovik.vending.admin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class KeypadRulesTest {

    private fun PriceEntry.type(keys: String) = keys.forEach { if (it == '.') dot() else digit(it) }

    @Test fun priceEntryKeepsTwoDecimalsAndFiveIntegerDigits() {
        val entry = PriceEntry()
        assertEquals("0.00", entry.text)
        assertNull(entry.centsOrNull)
        // 0712345 drops the leading zero and stops at five digits, 71234; .5.67 adds 56 and
        // ignores the second dot and the 7, so 7123456 cents.
        entry.type("0712345")
        assertEquals("71234", entry.text)
        entry.type(".5.67")
        assertEquals("71234.56", entry.text)
        assertEquals(7123456L, entry.centsOrNull)

        val started = PriceEntry(1500)
        // From 1500 cents the text is 15.00, and three backspaces leave 15, still 1500 cents.
        started.backspace(); started.backspace(); started.backspace()
        assertEquals("15", started.text)
        assertEquals(1500L, started.centsOrNull)
        started.clear(); started.dot()
        assertEquals("0.", started.text)
        assertEquals(0L, started.centsOrNull)
    }

    @Test fun slotNumberClampsToMaxAndCommitsIntoRange() {
        val number = SlotNumber(0)
        "123".forEach(number::digit)
        // 12 then 3 makes 123, above max 99, so the value is clamped to 99.
        assertEquals(99, number.value)
        number.set(0)
        "05".forEach(number::digit)
        assertEquals("5", number.text)
        assertEquals(10, SlotNumber(0, max = 999).apply { "10".forEach(::digit) }.commit(min = 1))
        assertEquals(1, SlotNumber(0).commit(min = 1))
        number.minus(10)
        assertEquals(0, number.value)
        val wide = SlotNumber(0, max = 999)
        "1234".forEach(wide::digit)
        // With max 999 the fourth digit is ignored rather than clamped, leaving 123.
        assertEquals(123, wide.value)
    }
}
