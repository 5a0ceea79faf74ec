package com.talvovik.vending.business.model

/**
 * 货道状态。
 *
 * - [sellable]：仅 [NORMAL] / [LOW] 为可售状态。
 * - [sticky]：[OUT_OF_STOCK]、[FAULT]、[SUSPENDED]、[UNAVAILABLE] 为粘性状态，
 *   调整库存时保留，不按库存重新推导。
 */
enum class SlotStatus {
    /** 库存 > 阈值，可售。 */
    NORMAL,

    /** 0 < 库存 ≤ lowThreshold，可售。 */
    LOW,

    /** stock = 0；补货 → [NORMAL]/[LOW]。 */
    SOLD_OUT,

    /** 缺货，不可售；粘性状态，调整库存时不被覆盖。 */
    OUT_OF_STOCK,

    /** 硬件故障，不可售；调整库存时不自动恢复。 */
    FAULT,

    /** 停用，不可售；调整库存时不自动恢复。 */
    SUSPENDED,

    /** 不可用，不可售；调整库存时不自动恢复。 */
    UNAVAILABLE;

    /** 可售状态：仅 [NORMAL] 与 [LOW]。 */
    val sellable: Boolean
        get() = when (this) {
            // No else branch: a new status fails to compile here until classified.
            NORMAL, LOW -> true
            // SOLD_OUT is not sticky, so a restock through withStock revives it.
            OUT_OF_STOCK, SOLD_OUT, FAULT, SUSPENDED, UNAVAILABLE -> false
        }

    /**
     * 粘性状态 —— 调整库存时保留，而**不**按库存推导为 [SOLD_OUT] / [LOW] / [NORMAL]。
     */
    val sticky: Boolean
        get() = this == OUT_OF_STOCK || this == FAULT || this == SUSPENDED || this == UNAVAILABLE
}
