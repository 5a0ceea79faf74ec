package com.talvovik.vending.hardware.protocol

/**
 * 一个寄存器的定义：地址、名称和备注。
 */
data class RegisterDefinition(
    val address: Int,
    val name: String,
    val note: String = ""
)
