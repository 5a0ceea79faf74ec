/*
 * Returns the numbers of the checkboxes that are checked at call time, and duplicate numbers
 * collapse in the set.
 */
package com.talvovik.vending.admin

import android.widget.CheckBox

/** 已勾选项的编号集合。 */
class CheckedChannels(
    private val checks: List<Pair<Int, CheckBox>>
) : () -> Set<Int> {
    override fun invoke(): Set<Int> = checks.filter { it.second.isChecked }.map { it.first }.toSet()
}
