package com.talvovik.vending.business.model

/** 余额对账快照。 */
data class BalanceSnapshot(
    val accountId: Long,
    val balanceCents: Long,
    val availableCents: Long,
    /** 已核算到的最大流水 ID。 */
    val ledgerMaxId: Long,
    val takenAt: Long,
    val reason: String,
)
