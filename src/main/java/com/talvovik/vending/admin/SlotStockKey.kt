/*
 * Sort key that returns a row's stock, for ordering rows by remaining stock.
 */
package com.talvovik.vending.admin

object SlotStockKey : (RestockActivity.SlotRow) -> Comparable<*> {
    override fun invoke(it: RestockActivity.SlotRow): Comparable<*> {
        return it.slot.stock
    }
}
