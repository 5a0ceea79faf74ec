package com.talvovik.vending.admin

/** 货道号上限 999。 */
val MaxSlotNumberProvider: () -> Int = { 999 }
