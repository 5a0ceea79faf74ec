/*
 * Checks that OrderMonthFiles files each order under the year-month of its createdAt in the given
 * zone, and keeps one record per order id. It also checks that purging months before the cutoff
 * drops their orders and reports what went. The injected `now` fixes the current month at 2026-12,
 * so the cutoff is predictable.
 */
package com.talvovik.vending.data

import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.Calendar
import java.util.TimeZone

class OrderMonthFilesTest {

    @get:Rule val tmp = TemporaryFolder()

    private val zone = TimeZone.getTimeZone("Asia/Shanghai")

    /**
     * Noon on the 15th keeps every timestamp well inside its month; month is 1-based here while
     * Calendar's is 0-based, and clear() zeroes the unset fields.
     */
    private fun at(year: Int, month: Int): Long =
        Calendar.getInstance(zone).apply { clear(); set(year, month - 1, 15, 12, 0) }.timeInMillis

    @Test fun ordersLandInTheirMonthAndOldMonthsArePurged() {
        val files = OrderMonthFiles(tmp.root, zone, now = { at(2026, 12) })
        files.write(Order("A", 300, OrderState.COMPLETED, createdAt = at(2026, 3)))
        files.write(Order("B", 500, OrderState.COMPLETED, createdAt = at(2026, 6)))
        files.write(Order("C", 200, OrderState.DISPENSING, createdAt = at(2026, 12)))
        // Rewriting C keeps one record: totals are 3 orders and 300+500+200 = 1000, and find
        // returns the later COMPLETED state.
        files.write(Order("C", 200, OrderState.COMPLETED, createdAt = at(2026, 12)))

        assertEquals(listOf("2026-03", "2026-06", "2026-12"), files.months().map { it.key })
        assertEquals(3 to 1000L, files.totals())
        assertEquals(OrderState.COMPLETED, files.find("C")!!.state)
        // With now in 2026-12 the cutoff is 2026-06, so only 2026-03 is older and gets purged (one
        // order, A's 300).
        assertEquals("2026-06", files.cutoffMonthKey())

        val purged = files.purgeBefore(files.cutoffMonthKey())
        assertEquals(OrderMonthFiles.PurgeResult(listOf("2026-03"), 1, 300), purged)
        assertNull(files.find("A"))
        assertEquals(listOf("B", "C"), files.readAll().map { it.id }.sorted())

        // A fresh instance builds its index before the write, so moving B leaves no copy behind.
        OrderMonthFiles(tmp.root, zone, now = { at(2026, 12) }).write(Order("B", 500, OrderState.COMPLETED, createdAt = at(2026, 12)))
        // Read through the first instance, B still appears once after moving from 2026-06 to
        // 2026-12.
        assertEquals(listOf("B", "C"), files.readAll().map { it.id }.sorted())
    }
}
