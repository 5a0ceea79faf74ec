package com.talvovik.vending.hardware.hal

/**
 * 一次出货的结构化结果。
 *
 * [kind] 默认由 [ok] 派生（`ok ? COMPLETED : FAILED`）；需要 UNCONFIRMED 时
 * 须显式传 `kind = UNCONFIRMED`。
 */
data class DispenseOutcome(
    val ok: Boolean,
    val message: String,
    val simulated: Boolean = false,
    val kind: DispenseKind = if (ok) DispenseKind.COMPLETED else DispenseKind.FAILED,
    /** 结果是否为推断得出（未收到结束码，按静止判定完成）。 */
    val silentCompletion: Boolean = false,
    /** 本次观测到的状态码列表。 */
    val observedStatuses: List<Int> = emptyList(),
)
