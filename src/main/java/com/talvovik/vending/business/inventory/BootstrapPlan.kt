package com.talvovik.vending.business.inventory

/**
 * 首次引导货道的规划结果。
 */
sealed class BootstrapPlan {
    /** 可执行的计划：待创建的货道、已存在的货道、每板货道数与板号。 */
    data class Ok(
        val channelsToCreate: List<Int>,
        val existing: List<Int>,
        val perBoard: Int,
        val boardIds: List<Int>,
    ) : BootstrapPlan()

    /** 计划被拒绝及其原因。 */
    data class Rejected(val reason: String) : BootstrapPlan()
}
