package com.talvovik.vending.business.account

/** Outcome of a batch issue. Partial success is allowed. */
data class IssueResult(
    val batchId: String,
    val issued: List<IssuedCard>,
    val rejected: List<RejectedCard>,
) {
    val successCount: Int get() = issued.size
    /**
     * True whenever nothing was rejected, even if no card was issued.
     */
    val allOk: Boolean get() = rejected.isEmpty()
}
