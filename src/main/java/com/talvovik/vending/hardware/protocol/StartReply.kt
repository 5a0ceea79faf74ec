package com.talvovik.vending.hardware.protocol

/**
 * 出货指令的应答结果。
 */
data class StartReply(
    val ok: Boolean,
    val message: String,
    val frame: ByteArray?
)
