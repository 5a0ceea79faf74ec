/*
 * First-time setup outcome: created and skipped counts, or a rejection reason.
 */
package com.talvovik.vending.business.inventory

/** 首次初始化结果 */
sealed class BootstrapResult {
    data class Ok(val created: Int, val skipped: Int) : BootstrapResult()
    data class Rejected(val reason: String) : BootstrapResult()
}
