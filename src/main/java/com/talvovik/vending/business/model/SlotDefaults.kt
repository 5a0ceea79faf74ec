/*
 * Compile-time constants giving a slot's default capacity and stock, both five.
 */
package com.talvovik.vending.business.model

/** 货道的硬编码默认值。 */
object SlotDefaults {
    const val CAPACITY: Int = 5
    const val STOCK: Int = 5
}
