/*
 * Checks two sale rules without Android: when a CardKeyBuffer counts card input as complete, and
 * that SaleGate lets only one sale be active at a time.
 */
package com.talvovik.vending.sale

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SaleRulesTest {

    /**
     * Ends any sale a test began, so a failed assertion leaves no sale open.
     */
    @After fun tearDown() = SaleGate.end()

    @Test fun cardKeysCompleteOnEnterFromFourCharactersAndAtTheThirtySecond() {
        val buffer = CardKeyBuffer()
        "12-3".forEach { buffer.feedChar(it) }
        assertEquals("123", buffer.peek())
        assertEquals(CardKeyBuffer.Feed.Ignored, buffer.feedEnter())
        assertEquals(CardKeyBuffer.Feed.NeedMore, buffer.feedChar('A'))
        assertEquals(CardKeyBuffer.Feed.Complete, buffer.feedEnter())

        buffer.reset()
        // Without Enter the 32nd character completes; the 33rd is ignored and length stays 32.
        val results = (1..32).map { buffer.feedChar('7') }
        assertEquals(CardKeyBuffer.Feed.Complete, results.last())
        assertTrue(results.dropLast(1).all { it == CardKeyBuffer.Feed.NeedMore })
        assertEquals(CardKeyBuffer.Feed.Ignored, buffer.feedChar('8'))
        assertEquals(32, buffer.length)
    }

    @Test fun aSecondSaleIsRefusedUntilTheFirstEnds() {
        assertTrue(SaleGate.begin(3, 150, "1234"))
        assertFalse(SaleGate.begin(4, 200, "5678"))
        assertEquals(3, SaleGate.current()?.channel)
        SaleGate.end()
        assertFalse(SaleGate.isActive())
        assertTrue(SaleGate.begin(4, 200, "5678"))
    }
}
