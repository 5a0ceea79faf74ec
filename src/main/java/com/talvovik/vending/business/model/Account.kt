/*
 * Holds one member account snapshot in cents; unless given, available equals balance and the
 * status is ACTIVE.
 */
package com.talvovik.vending.business.model

/** 会员账户快照。余额单位：分。 */
data class Account(
    val accountId: Long = 0,
    val balanceCents: Long,
    val availableCents: Long = balanceCents,
    val status: AccountStatus = AccountStatus.ACTIVE,
    val singleLimitCents: Long = 3000L,
    val dailyLimitCents: Long = 10000L,
    val balanceLimitCents: Long = 50000L,
    val todaySpentCents: Long = 0L,
    val todayDate: String = "",
    val version: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /**
     * True only for ACTIVE; FROZEN and CLOSED both read false.
     */
    val active: Boolean get() = status == AccountStatus.ACTIVE
}
