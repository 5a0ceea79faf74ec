/*
 * Ok pairs an account with a ledger entry, while Rejected carries only a text reason, so a when
 * over both subclasses is exhaustive.
 */
package com.talvovik.vending.business.account

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.LedgerEntry

/** Outcome of a money operation. */
sealed class MoneyResult {
    data class Ok(val account: Account, val entry: LedgerEntry) : MoneyResult()
    data class Rejected(val reason: String) : MoneyResult()
}
