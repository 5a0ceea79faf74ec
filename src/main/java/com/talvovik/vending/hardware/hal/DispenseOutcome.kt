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
    /** 结果是否为推断得出。 */
    val inferred: Boolean = false,
    /** 本次观测到的货道号列表。 */
    val observed: List<Int> = emptyList(),
)
