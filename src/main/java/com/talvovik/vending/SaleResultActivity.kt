/*
 * Shows the outcome of one sale on a screen that reads all of its content from Intent extras
 * written by the companion start method, so the extra keys only have to agree between start and
 * onCreate. onCreate fills every text view once and then arms a main-looper timer that finishes
 * the activity after BACK_DELAY_MS. The close button finishes it earlier. onDestroy clears the
 * handler so a pending timer cannot fire after the activity is gone.
 */
package com.talvovik.vending

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.TextView

/** 交易结果页：成功或失败、说明、商品、金额、订单与卡号；点关闭或到时自动回到待机页。 */
class SaleResultActivity : Activity() {

    /**
     * Bound to the main looper so the delayed finish runs on the UI thread; onCreate posts to it
     * and onDestroy empties it.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sale_result)
        val success = intent.getBooleanExtra(EXTRA_SUCCESS, false)
        // A missing price extra reads as 0 cents and is shown as 0.00.
        val cents = intent.getLongExtra(EXTRA_PRICE, 0L)
        findViewById<TextView>(R.id.tvMark).apply {
            text = if (success) "✓" else "✗"
            setTextColor(resources.getColor(if (success) R.color.buy_ok else R.color.buy_fail))
        }
        findViewById<TextView>(R.id.tvHeadline)
            .setText(if (success) R.string.sale_result_success else R.string.sale_result_failed)
        findViewById<TextView>(R.id.tvDetail).text = intent.getStringExtra(EXTRA_MESSAGE).orEmpty()
        findViewById<TextView>(R.id.tvName).text = intent.getStringExtra(EXTRA_NAME).orEmpty()
        findViewById<TextView>(R.id.tvAmount).text =
            getString(R.string.sale_price_format, "%d.%02d".format(cents / 100, cents % 100))
        findViewById<TextView>(R.id.tvOrder).text = getString(
            R.string.sale_result_order, intent.getStringExtra(EXTRA_ORDER), intent.getStringExtra(EXTRA_STATE),
        )
        findViewById<TextView>(R.id.tvCard).text =
            getString(R.string.sale_result_card, intent.getStringExtra(EXTRA_CARD).orEmpty().ifBlank { "-" })
        // Integer division gives the hint in whole seconds: 10_000 ms is shown as 10.
        findViewById<TextView>(R.id.tvHint).text = getString(R.string.sale_result_back_hint, BACK_DELAY_MS / 1000)
        findViewById<TextView>(R.id.btnClose).setOnClickListener { finish() }
        handler.postDelayed({ finish() }, BACK_DELAY_MS)
    }

    override fun onDestroy() {
        // The null token removes every pending callback on this handler, including the
        // auto-finish, so finish() is not called on a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        private const val BACK_DELAY_MS = 10_000L
        private const val EXTRA_SUCCESS = "success"
        private const val EXTRA_MESSAGE = "message"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_PRICE = "price_cents"
        private const val EXTRA_ORDER = "order_id"
        private const val EXTRA_STATE = "state"
        private const val EXTRA_CARD = "card_no"

        /** [context] may be the application context, so the result opens as a new task entry. */
        fun start(
            context: Context,
            success: Boolean,
            message: String,
            name: String,
            priceCents: Long,
            orderId: String,
            state: String,
            cardNo: String,
        ) {
            context.startActivity(
                Intent(context, SaleResultActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(EXTRA_SUCCESS, success)
                    .putExtra(EXTRA_MESSAGE, message)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_PRICE, priceCents)
                    .putExtra(EXTRA_ORDER, orderId)
                    .putExtra(EXTRA_STATE, state)
                    .putExtra(EXTRA_CARD, cardNo),
            )
        }
    }
}
