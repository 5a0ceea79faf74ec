package com.talvovik.vending.admin

internal class CabinetSelector(
    private val activity: RestockActivity,
) : (Int) -> Unit {
    /**
     * Passes the chosen cabinet number straight to the activity without any range check.
     */
    override fun invoke(cabinet: Int,) {
        activity.selectCabinet(cabinet)
    }
}
