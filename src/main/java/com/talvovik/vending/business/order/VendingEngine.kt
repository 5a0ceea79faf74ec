/*
 * Runs one vending sale in stages. purchase checks the card and slot, holds the price on the
 * account, reserves one unit and saves a DISPENSING order, all in a single store transaction.
 * dispense then runs the caller's dispense callback outside any transaction. Its second
 * transaction either consumes the stock and captures the hold, giving COMPLETED, or releases both,
 * giving REFUNDED. cancel releases the reservation and the hold. Each settling step re-reads the
 * order by id and acts only while it is still DISPENSING.
 */
package com.talvovik.vending.business.order

import com.talvovik.vending.business.account.AccountLookup
import com.talvovik.vending.business.account.AccountService
import com.talvovik.vending.business.account.LookupFailure
import com.talvovik.vending.business.account.MoneyResult
import com.talvovik.vending.business.inventory.InventoryService
import com.talvovik.vending.business.inventory.StockResult
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderLine
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.store.VendingStore
import java.util.UUID

/**
 * 售卖事务编排器。
 *
 * 对外提供完整的订单生命周期：
 *
 *   购买 [purchase] → 出货 [dispense] → 完成/释放
 *         ↘ 取消 [cancel]（出货前）
 *
 * 设计要点：
 * - 校验 -> 冻结余额 -> 库存占位 -> 进入出货 一步一步推进，每一步的失败都触发相应回滚。
 * - 每笔状态转换都写入 [VendingStore]。
 * - 出货失败或流程取消时，冻结余额必须释放，未成功出货的售卖不改变账户余额。
 * - 出货动作为同步调用，保留出货前校验（货道可售）与出货后确认。
 */
class VendingEngine(
    private val store: VendingStore,
    private val inventory: InventoryService,
    private val accounts: AccountService,
    private val clock: () -> Long = System::currentTimeMillis,
    private val orderIdGen: () -> String = {
        // ORD + 12 位大写十六进制，固定长度。
        "ORD" + UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(12)
            .uppercase()
    },
) {

    /**
     * 创建订单：校验账户与货道 -> 冻结余额 -> 库存占位 -> DISPENSING。
     *
     * 任意阶段校验失败都返回 [PurchaseResult.Rejected]；占位失败时释放已冻结的余额。
     */
    fun purchase(
        cardNoHash: String,
        logicalChannel: Int,
        orderId: String = orderIdGen(),
    ): PurchaseResult = store.transaction {
        // 1. 账户/卡校验
        val lookup = accounts.lookup(cardNoHash)
        // Any lookup other than Ok is cast to Rejected. ACCOUNT_FROZEN and ACCOUNT_CLOSED both map
        // to ACCOUNT_UNAVAILABLE, so a caller cannot tell them apart.
        if (lookup !is AccountLookup.Ok) {
            val rejected = lookup as AccountLookup.Rejected
            val reason = when (rejected.failure) {
                LookupFailure.NOT_FOUND -> RejectReason.CARD_NOT_FOUND
                LookupFailure.INACTIVE -> RejectReason.CARD_INACTIVE
                LookupFailure.LOST -> RejectReason.CARD_LOST
                LookupFailure.FROZEN -> RejectReason.CARD_FROZEN
                LookupFailure.ACCOUNT_FROZEN -> RejectReason.ACCOUNT_UNAVAILABLE
                LookupFailure.ACCOUNT_CLOSED -> RejectReason.ACCOUNT_UNAVAILABLE
            }
            // return@transaction leaves only the transaction lambda, so this rejection becomes
            // purchase's result before any money or stock is touched.
            return@transaction PurchaseResult.Rejected(reason, rejected.message)
        }

        // 2. 商品/库存校验
        val slot = store.slot(logicalChannel)
        if (slot == null) {
            return@transaction PurchaseResult.Rejected(
                RejectReason.SLOT_NOT_FOUND, "货道 $logicalChannel 不存在",
            )
        }
        // The checks run in a fixed order and the first one that fails decides the reason. For
        // example, a slot priced at 0 that is also sold out reports NOT_PRICED, not SOLD_OUT.
        val price = slot.priceCents
        if (price <= 0) {
            return@transaction PurchaseResult.Rejected(
                RejectReason.NOT_PRICED, "该商品暂不可购买，请选择其它商品",
            )
        }
        if (!slot.status.sellable) {
            return@transaction PurchaseResult.Rejected(
                RejectReason.SLOT_NOT_SELLABLE, "货道 $logicalChannel 当前不可售",
            )
        }
        // This reads availability at one moment only. The reserve in step 4 can still fail, and
        // that case is handled there.
        if (slot.available < 1) {
            return@transaction PurchaseResult.Rejected(
                RejectReason.SOLD_OUT, "货道 $logicalChannel 已售罄",
            )
        }

        // 3. 冻结余额。冻结失败时不占库存。
        val freeze = accounts.hold(lookup.account.accountId, orderId, price, "hold:$orderId")
        // The hold is keyed by orderId, and capture and void_ later find it by that same id. A
        // rejection whose reason text contains the limit keyword maps to LIMIT_EXCEEDED. Every
        // other rejection is reported as INSUFFICIENT_BALANCE.
        if (freeze is MoneyResult.Rejected) {
            val freezeReason = if (freeze.reason.contains("限额")) RejectReason.LIMIT_EXCEEDED else RejectReason.INSUFFICIENT_BALANCE
            return@transaction PurchaseResult.Rejected(freezeReason, freeze.reason)
        }

        // 4. 占位（冻结后必须占位成功才允许进入出货；失败则释放冻结）。
        val reserve = inventory.reserve(logicalChannel, orderId)
        // The hold is voided before returning so that no money stays frozen when no unit was
        // reserved. The rejection reuses SOLD_OUT with the inventory's own reason.
        if (reserve is StockResult.Rejected) {
            accounts.void_(orderId, "库存占位失败")
            return@transaction PurchaseResult.Rejected(RejectReason.SOLD_OUT, reserve.reason)
        }

        // 5. 进入 DISPENSING：后续由 dispense 完成出货
        val dispensing = Order(
            orderId,
            price,
            OrderState.DISPENSING,
            lookup.card.cardId,
            lookup.account.accountId,
            OrderLine(logicalChannel, price, 1),
            "已冻结 $price 分，等待出货",
            clock(),
        )
        // The order records a quantity of 1 and an amount equal to the unit price, for example 350
        // cents for a 350-cent slot. dispense and cancel find this hold and reservation only
        // through this stored orderId.
        store.putOrder(dispensing)
        PurchaseResult.Ok(dispensing)
    }

    /**
     * 在 DISPENSING 阶段决定出货结果，并完成最终扣款或释放。
     *
     * @param dispense 真实（或模拟）出货动作，返回是否出货成功。
     *   - true：扣库存 + 扣款，进入 COMPLETED。
     *   - false：进入 REVERSING -> REFUNDED，释放冻结余额并释放占位。
     */
    fun dispense(orderId: String, dispense: (Order) -> Boolean): PurchaseResult {
        // This first read happens outside any transaction. It only screens out bad calls early,
        // and each branch below checks the state again inside its own transaction.
        val order = store.order(orderId) ?: return PurchaseResult.Rejected(RejectReason.ORDER_NOT_FOUND, "订单不存在")
        notDispensing(order)?.let { return it }
        // An order without a line is rejected here and nothing is released, so its hold and
        // reservation stay as they are.
        val line = order.line ?: return PurchaseResult.Rejected(RejectReason.STOCK_INCONSISTENT, "订单缺少货道信息")
        val logicalChannel = line.logicalChannel

        // 出货前校验：货道必须存在且仍可售
        val slot = store.slot(logicalChannel)
        // When this check fails, the dispense callback is never invoked and the order ends as
        // CANCELLED instead of REFUNDED.
        if (slot == null || !slot.status.sellable) {
            // 出货前校验失败：释放冻结，订单取消
            return store.transaction {
                val latest = store.order(orderId) ?: return@transaction PurchaseResult.Rejected(
                    RejectReason.ORDER_NOT_FOUND,
                    "订单不存在",
                )
                // The state is checked again because another dispense or cancel may have settled
                // the order since the read above. In that case this call returns INVALID_STATE and
                // releases nothing a second time.
                notDispensing(latest)?.let { return@transaction it }
                inventory.release(logicalChannel, orderId)
                accounts.void_(orderId, "出货前校验：货道不可售")
                store.putOrder(
                    latest.transition(OrderState.CANCELLED, clock(), "出货前校验：货道已停售或故障，未启动出货"),
                )
                PurchaseResult.Rejected(
                    RejectReason.SLOT_NOT_SELLABLE, "货道 $logicalChannel 已停售或故障，订单已取消，冻结金额已释放",
                )
            }
        }

        // 启动真实出货：成功则扣库存+扣款，失败则释放
        val ok = dispense(order)
        // The dispense callback has already run outside any transaction, so the order is read
        // again here and the transitions below build on that stored copy. An order that was
        // cancelled or settled meanwhile is left as it stands.
        return store.transaction {
            val latest = store.order(orderId) ?: return@transaction PurchaseResult.Rejected(
                RejectReason.ORDER_NOT_FOUND,
                "订单不存在",
            )
            notDispensing(latest)?.let { return@transaction it }
            if (ok) {
                // 出货成功：扣库存 + 扣款，订单完成。
                val stock = inventory.consume(logicalChannel, orderId)
                // capture is never reached on this path. The result is a rejection even though the
                // callback reported that the item came out.
                if (stock is StockResult.Rejected) {
                    // 库存结算失败属于异常：标记订单为人工复核，冻结金额保留待人工处理。
                    store.putOrder(
                        latest.transition(
                            OrderState.MANUAL_REVIEW, clock(),
                            "出货成功但库存结算失败：${stock.reason}",
                        ),
                    )
                    return@transaction PurchaseResult.Rejected(RejectReason.STOCK_INCONSISTENT, stock.reason)
                }
                val capture = accounts.capture(orderId)
                // By this point the stock has already been consumed. Only the money step failed,
                // so the result is MONEY_INCONSISTENT and the order is parked in MANUAL_REVIEW.
                if (capture is MoneyResult.Rejected) {
                    store.putOrder(
                        latest.transition(
                            OrderState.MANUAL_REVIEW, clock(),
                            "出货成功但扣款失败：${capture.reason}",
                        ),
                    )
                    return@transaction PurchaseResult.Rejected(RejectReason.MONEY_INCONSISTENT, capture.reason)
                }
                val completed = latest.transition(OrderState.COMPLETED, clock(), "出货完成")
                store.putOrder(completed)
                PurchaseResult.Ok(completed)
            } else {
                // 出货失败：释放占位 + 释放冻结，订单退款（未成功出货不改变余额）
                inventory.release(logicalChannel, orderId)
                accounts.void_(orderId, "出货失败")
                // REVERSING exists only as an in-memory step. The order is stored once, directly
                // as REFUNDED, and the two clock() calls may give different timestamps.
                val reversing = latest.transition(OrderState.REVERSING, clock(), "出货失败，释放占位")
                val refunded = reversing.transition(OrderState.REFUNDED, clock(), "已释放冻结金额，未扣款")
                store.putOrder(refunded)
                // A failed dispense still returns Ok. Callers must read the order's state,
                // REFUNDED here, to tell it apart from a completed sale.
                PurchaseResult.Ok(refunded)
            }
        }
    }

    /** 出货只对 DISPENSING 的订单进行；否则返回拒绝，仍在出货中则为 null。 */
    private fun notDispensing(order: Order): PurchaseResult.Rejected? =
        if (order.state == OrderState.DISPENSING) null
        else PurchaseResult.Rejected(RejectReason.INVALID_STATE, "订单状态 ${order.state} 不允许出货")

    /** 查询订单。 */
    fun order(orderId: String): Order? = store.order(orderId)

    /** 返回所有未终结（DISPENSING 或 REVERSING）的订单。 */
    fun unfinishedOrders(): List<Order> = store.orders().filter {
        // This filters every stored order in memory. Orders in CANCELLED, COMPLETED, REFUNDED or
        // MANUAL_REVIEW are excluded.
        it.state == OrderState.DISPENSING || it.state == OrderState.REVERSING
    }

    /** 取消（仅限 DISPENSING 状态）：释放占位 + 释放冻结。 */
    fun cancel(orderId: String, reason: String = "用户取消"): PurchaseResult = store.transaction {
        val order = store.order(orderId) ?: return@transaction PurchaseResult.Rejected(
            RejectReason.ORDER_NOT_FOUND,
            "订单不存在",
        )
        // Unlike dispense, cancel does not look at the slot. Any DISPENSING order can be
        // cancelled, whatever state its slot is in.
        if (order.state != OrderState.DISPENSING) {
            return@transaction PurchaseResult.Rejected(RejectReason.INVALID_STATE, "订单状态 ${order.state} 不允许取消")
        }
        // An order without a line releases its reservation against channel 0. The hold is voided
        // by orderId either way.
        val logicalChannel = order.line?.logicalChannel ?: 0
        inventory.release(logicalChannel, orderId)
        accounts.void_(orderId, reason)
        val cancelled = order.transition(OrderState.CANCELLED, clock(), reason)
        store.putOrder(cancelled)
        PurchaseResult.Ok(cancelled)
    }
}
