package com.talvovik.vending.business.member

/** 被拒的一行：行号、脱敏卡号、原因。 */
data class RejectedMember(
    val line: Int,
    val cardNoMask: String,
    val reason: String,
)
