package com.talvovik.vending.business.account

/**
 * Non-automatic card reader: the card number is entered by hand.
 */
class SimulatedCardReader(private val hasher: CardHasher) : CardReader {
    override val automatic: Boolean = false

    override fun swipe(cardNo: String): CardSwipe {
        // Blank input throws IllegalArgumentException before any hashing or masking happens.
        require(cardNo.isNotBlank()) { "卡号不能为空" }
        return CardSwipe(hasher.hash(cardNo), hasher.mask(cardNo))
    }
}
