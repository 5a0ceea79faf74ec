package com.talvovik.vending.business.member

import com.talvovik.vending.business.model.CardStatus

/** 一行会员数据。*/
data class MemberRow(
    val line: Int,            // 行号
    val cardNo: String,       // 原始卡号
    val name: String,
    val balanceCents: Long,   // 余额（分）
    val status: CardStatus,
)
