/*
 * Passes a chosen cabinet number straight to the activity's selectCabinet.
 */
package com.talvovik.vending.admin

/** 选中柜子的回调。 */
class CabinetSelector(
    private val receiver: RestockActivity
) : (Int) -> Unit {
    override fun invoke(cabinet: Int) = receiver.selectCabinet(cabinet)
}
