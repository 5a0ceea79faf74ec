/*
 * Pairs a card with its account and exposes the card's mask, name and status plus the account
 * balance as read-through properties, so callers need not reach into either object.
 */
package com.talvovik.vending.business.member

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.Card
import com.talvovik.vending.business.model.CardStatus

data class MemberView(
    val card: Card,
    val account: Account,
) {
    val cardNoMask: String
        get() = card.cardNoMask

    val name: String
        get() = card.memberName

    val status: CardStatus
        get() = card.status

    val balanceCents: Long
        get() = account.balanceCents
}
