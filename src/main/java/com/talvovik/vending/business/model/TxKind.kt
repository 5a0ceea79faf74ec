package com.talvovik.vending.business.model

/**
 * 钱包交易流水的类型。
 */
enum class TxKind {
    /** 预扣冻结 */
    HOLD,
    /** 扣实 */
    CAPTURE,
    /** 退冻结 */
    VOID,
    /** 冲正 */
    REVERSAL
}
