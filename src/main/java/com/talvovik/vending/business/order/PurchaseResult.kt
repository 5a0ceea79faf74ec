package com.talvovik.vending.business.order

import com.talvovik.vending.business.model.Order

/**
 * 购买流程结果密封类。
 */
sealed class PurchaseResult {

    /** 成功，携带订单。 */
    data class Ok(val order: Order) : PurchaseResult()

    /** 被拒绝，携带拒绝原因与人读说明。 */
    data class Rejected(val reason: RejectReason, val message: String) : PurchaseResult()
}
