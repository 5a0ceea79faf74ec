package com.talvovik.vending.business.account

/** A read from the card reader: the hash to look up by and a printable mask. */
data class CardSwipe(val cardNoHash: String, val cardNoMask: String)
