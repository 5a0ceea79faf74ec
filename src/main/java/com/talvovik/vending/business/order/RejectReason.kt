package com.talvovik.vending.business.order

/**
 * 拒绝原因枚举。
 */
enum class RejectReason {
    /** 卡不存在 */
    CARD_NOT_FOUND,
    /** 卡非激活态 */
    CARD_INACTIVE,
    /** 卡已挂失 */
    CARD_LOST,
    /** 卡已冻结 */
    CARD_FROZEN,
    /** 账户不可用 */
    ACCOUNT_UNAVAILABLE,
    /** 余额不足 */
    INSUFFICIENT_BALANCE,
    /** 超出限额 */
    LIMIT_EXCEEDED,
    /** 货道不存在 */
    SLOT_NOT_FOUND,
    /** 货道非可售 */
    SLOT_NOT_SELLABLE,
    /** 售罄 */
    SOLD_OUT,
    /** 未定价 */
    NOT_PRICED,
    /** 订单不存在 */
    ORDER_NOT_FOUND,
    /** 订单状态非法 */
    INVALID_STATE,
    /** 库存不自洽 */
    STOCK_INCONSISTENT,
    /** 资金不自洽 */
    MONEY_INCONSISTENT
}
