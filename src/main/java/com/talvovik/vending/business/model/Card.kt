/*
 * Card record tied to an account, keeping the card number only as a hash and a mask.
 */
package com.talvovik.vending.business.model

data class Card(
    val cardId: Long = 0,
    val cardNoHash: String, // 卡号哈希
    val cardNoMask: String, // 脱敏展示用卡号
    val status: CardStatus = CardStatus.ACTIVE,
    val accountId: Long,
    val batchId: String? = null,
    val memberName: String = "",
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
) {
    /**
     * Only ACTIVE is usable; any other status gives false.
     */
    val usable: Boolean get() = status == CardStatus.ACTIVE
}
