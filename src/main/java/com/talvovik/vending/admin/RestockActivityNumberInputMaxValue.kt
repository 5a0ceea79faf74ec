package com.talvovik.vending.admin

/** 返回 maxValue。 */
private object RestockActivityNumberInputMaxValue : () -> Int { override fun invoke(): Int = 99 }
