package com.talvovik.vending.business.account

import com.talvovik.vending.business.store.VendingStore

/** Money operations addressed by card number. */
class CardService(
    private val store: VendingStore,
    private val hasher: CardHasher,
    private val accounts: AccountService,
) {
    /** Recharges the account behind [cardNo]; an unknown card is refused. */
    fun recharge(cardNo: String, amountCents: Long, operator: String, idemKey: String): MoneyResult {
        val card = store.cardByHash(hasher.hash(cardNo)) ?: return MoneyResult.Rejected("卡号不存在")
        return accounts.recharge(card.accountId, amountCents, operator, idemKey)
    }
}
