/*
 * One card refused in a batch issue, shown by its mask with the reason in text.
 */
package com.talvovik.vending.business.account

data class RejectedCard(val cardNoMask: String, val reason: String)
