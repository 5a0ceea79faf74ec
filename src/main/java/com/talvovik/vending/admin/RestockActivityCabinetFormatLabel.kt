/*
 * Formats a cabinet number as its label, so 2 becomes "2 号柜".
 */
package com.talvovik.vending.admin

internal object RestockActivityCabinetFormatLabel : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = "$it 号柜"
}
