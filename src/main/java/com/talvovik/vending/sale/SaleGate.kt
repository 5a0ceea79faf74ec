package com.talvovik.vending.sale

/**
 * Process-wide lock for a paid cashless sale. A second paid start is
 * refused until [end] is called.
 */
object SaleGate {

    data class ActiveSale(
        val channel: Int,
        val priceCents: Long,
        val cardNo: String,
        val startedAtMs: Long,
    )

    /**
     * Volatile lets current and isActive read without locking.
     */
    @Volatile private var active: ActiveSale? = null

    fun begin(channel: Int, priceCents: Long, cardNo: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        synchronized(this) {
            // Check and set share one lock, so two concurrent begins cannot both succeed.
            if (active != null) return false
            active = ActiveSale(channel, priceCents, cardNo, nowMs)
            return true
        }
    }

    fun current(): ActiveSale? = active

    fun isActive(): Boolean = active != null

    fun end() {
        synchronized(this) {
            // Clears whatever sale is active, with no ownership check.
            active = null
        }
    }
}
