package com.talvovik.vending.hardware.protocol.hrc

/**
 * 站号改写计划：要下发哪些帧、写哪些寄存器。执行器据此决策，纯数据不碰现场。
 */
data class HrcParamPlan(
    val station: Int,
    val target: HrcParamTarget,
    val frames: List<ByteArray>,
    val registers: List<Pair<Int, Int>>,
    val description: String,
)
