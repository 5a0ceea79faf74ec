@file:JvmName("MemberServiceKt")

package com.talvovik.vending.business.member

import com.talvovik.vending.business.model.CardStatus

/**
 * The when is exhaustive, so a new CardStatus constant will not compile until it is given a label.
 */
fun cardStatusLabel(status: CardStatus): String = when (status) {
    CardStatus.ACTIVE -> "正常"
    CardStatus.INACTIVE -> "未激活"
    CardStatus.LOST -> "挂失"
    CardStatus.FROZEN -> "冻结"
}
