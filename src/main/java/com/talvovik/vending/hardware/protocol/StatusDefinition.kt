package com.talvovik.vending.hardware.protocol

/**
 * 板子上报的一个运行状态码。
 */
data class StatusDefinition(
    val code: Int,
    /** 中文说明，显示给操作员。 */
    val label: String,
    /** 终态。 */
    val terminal: Boolean = false,
    /** 故障态。 */
    val fault: Boolean = false,
    /** 主状态码。 */
    val primary: Boolean = false,
    /** 备注。 */
    val note: String = ""
)
