package com.talvovik.vending.business.model

/**
 * 钱包交易流水的状态。
 */
enum class TxState {
    /** 待结算 */
    PENDING,
    /** 已完成 */
    DONE,
    /** 失败 */
    FAILED
}
