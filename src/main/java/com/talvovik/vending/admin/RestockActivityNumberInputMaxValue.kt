package com.talvovik.vending.admin

/** 返回 maxValue。 */
internal object RestockActivityNumberInputMaxValue : () -> Int { override fun invoke(): Int = 99 }
