package com.talvovik.vending.hardware.hal

/** 整条总线的探测结果：总线是否打开、错误信息及各板的探测结果。 */
data class BusProbeResult(
    val busKey: String,
    val baudRate: Int,
    val opened: Boolean,
    val error: String?,
    val boards: List<Pair<Int, ProbeOutcome>>,
)
