package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStockLog

/**
 * Resultado de uma operação de estoque.
 *
 * Separa o sucesso (slot e log opcional) de uma rejeição com o motivo.
 */
sealed class StockResult {
    /**
     * Log defaults to null, so Ok can be built without a stock log.
     */
    data class Ok(val slot: Slot, val log: SlotStockLog? = null) : StockResult()
    data class Rejected(val reason: String) : StockResult()
}
