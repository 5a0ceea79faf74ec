package com.talvovik.vending.business.account

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.Card

/** What a card lookup resolves to: a payable card with its account, or why not. */
sealed class AccountLookup {
    data class Ok(val card: Card, val account: Account) : AccountLookup()
    data class Rejected(val failure: LookupFailure, val message: String) : AccountLookup()
}
