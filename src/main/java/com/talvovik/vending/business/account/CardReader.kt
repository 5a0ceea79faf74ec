package com.talvovik.vending.business.account

/** A card reader: [automatic] ones read by themselves, the others take a number typed in. */
interface CardReader {
    val automatic: Boolean

    fun swipe(cardNo: String): CardSwipe
}
