package com.talvovik.vending.business.model

/** 刷卡流水单。 */
data class CardTransaction(
    val id: Long = 0,
    val orderId: String,
    val cardId: Long? = null,
    val accountId: Long? = null,
    val amountCents: Long,
    val kind: TxKind,
    val state: TxState = TxState.DONE,
    val idemKey: String,
    val failReason: String? = null,
    val entryId: Long? = null,
    val createdAt: Long = 0L,
)
