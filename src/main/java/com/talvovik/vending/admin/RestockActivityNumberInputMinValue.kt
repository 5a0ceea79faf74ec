package com.talvovik.vending.admin

/** 返回 minValue。 */
internal object RestockActivityNumberInputMinValue : () -> Int { override fun invoke(): Int = 0 }
