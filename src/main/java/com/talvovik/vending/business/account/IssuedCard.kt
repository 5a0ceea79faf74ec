/*
 * One issued card: masked number, linked account id and opening balance in cents.
 */
package com.talvovik.vending.business.account

data class IssuedCard(val cardNoMask: String, val accountId: Long, val initialCents: Long)
