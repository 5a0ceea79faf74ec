/*
 * Ledger row that pairs a positive amount with a direction, plus snapshots of the balance and
 * available funds after posting.
 */
package com.talvovik.vending.business.model

/**
 * 账本流水。每笔记录金额 + 余额快照。
 * amountCents 统一为正数，方向由 direction 表达。
 */
data class LedgerEntry(
    val entryId: Long = 0,
    val accountId: Long,
    val kind: LedgerKind,
    val direction: LedgerDirection,
    val amountCents: Long,      // 正数
    val balanceAfter: Long,     // 入账后余额
    val availableAfter: Long,   // 入账后可用
    val orderId: String? = null,
    val entryRef: Long? = null, // 关联的原流水
    val idemKey: String,        // 幂等键
    val operator: String? = null,
    val createdAt: Long = 0L,
) {
    /** 带符号金额（贷为正，借为负，NONE 为 0）。 */
    val signedCents: Long get() = when (direction) {
        LedgerDirection.CREDIT -> amountCents
        // For example, a DEBIT of amountCents 500 yields -500, so summing signedCents nets credits
        // against debits.
        LedgerDirection.DEBIT -> -amountCents
        LedgerDirection.NONE -> 0L
    }
}
