package com.talvovik.vending.business.model

/** 货道所在的物理位置：几号柜、第几层、该层第几个。 */
data class CabinetLocation(
    val cabinet: Int,
    val floor: Int,
    val indexInFloor: Int,
    val channel: Int,
)
