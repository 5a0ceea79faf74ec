/*
 * Moves money for card accounts through two figures, balanceCents and availableCents, with every
 * write run inside store.transaction so the account update, ledger append and order record land
 * together. An order flows hold, then capture or void, and a captured order can later be reversed;
 * each step finds the earlier step's CardTransaction by orderId and kind. Each write first looks
 * up its idempotency key in the ledger and replays the stored entry with the current account if
 * found. Recharge and adjustBalance work on the account alone. verify compares the cached balance
 * with the summed ledger, and the injected clock decides every day boundary.
 */
package com.talvovik.vending.business.account

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.AccountStatus
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.model.CardTransaction
import com.talvovik.vending.business.model.LedgerDirection
import com.talvovik.vending.business.model.LedgerEntry
import com.talvovik.vending.business.model.LedgerKind
import com.talvovik.vending.business.model.TxKind
import com.talvovik.vending.business.model.TxState
import com.talvovik.vending.business.store.VendingStore

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 账户核心引擎：资金变动的入口，只依赖注入的 [VendingStore]。
 *
 * # 不变式
 *  - 禁止透支：HOLD / CAPTURE 的扣减均在原子块内校验余额。
 *  - 所有写操作在 [VendingStore.transaction] 内原子执行（台账幂等键 + 单笔限额 + 单日限额）。
 *  - 台账**只追加**：纠正一律 REVERSAL / ADJUST。
 *  - [verify] 做对账——缓存余额必须 == 台账折算结果。
 *
 *  时钟 [clock] 可替换以支持可测的日界逻辑。
 */
class AccountService(
    private val store: VendingStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    // —— 校验（只读） ——

    /**
     * 用户刷卡/扫码时调用：把卡映射到账户并返回可读状态，驱动流程分支。
     */
    fun lookup(cardNoHash: String): AccountLookup {
        // Existence is checked before status, so a missing card or account is always reported as
        // NOT_FOUND whatever its state.
        val card = store.cardByHash(cardNoHash)
            ?: return AccountLookup.Rejected(LookupFailure.NOT_FOUND, "卡未开通，请到后台发卡")
        val account = store.account(card.accountId)
            ?: return AccountLookup.Rejected(LookupFailure.NOT_FOUND, "卡对应的账户不存在")
        // Branches are tried in order and card status wins over account status. A LOST card on a
        // FROZEN account reports LOST, not ACCOUNT_FROZEN.
        return when {
            card.status == CardStatus.INACTIVE ->
                AccountLookup.Rejected(LookupFailure.INACTIVE, "卡未激活，请先到柜台开通")
            card.status == CardStatus.LOST ->
                AccountLookup.Rejected(LookupFailure.LOST, "该卡已挂失，不可使用")
            card.status == CardStatus.FROZEN ->
                AccountLookup.Rejected(LookupFailure.FROZEN, "该卡已冻结，不可使用")
            account.status == AccountStatus.FROZEN ->
                AccountLookup.Rejected(LookupFailure.ACCOUNT_FROZEN, "账户已冻结，不可使用")
            account.status == AccountStatus.CLOSED ->
                AccountLookup.Rejected(LookupFailure.ACCOUNT_CLOSED, "账户已关闭")
            else -> AccountLookup.Ok(card, account)
        }
    }

    // —— 资金写（原子） ——

    /**
     * 预占：校验余额/限额 → 移动 available → 记 HOLD 台账，
     * 全程原子。本步**绝不碰 balance**。
     *
     * 幂等：同一 idemKey 重复调用只预占一次。余额不足/超限/账户异常 → Rejected。
     */
    fun hold(
        accountId: Long,
        orderId: String,
        amountCents: Long,
        idemKey: String = "hold:$orderId",
    ): MoneyResult = store.transaction {
        // The amount check runs before the idempotency lookup, so even a replay with a
        // non-positive amount is rejected.
        if (amountCents <= 0) return@transaction MoneyResult.Rejected("金额必须大于 0")

        // 幂等：该笔预占已落账 → 直接回放，绝不重复移动 available。
        store.ledgerByKey(idemKey)?.let { existing ->
            store.account(accountId)?.let { return@transaction MoneyResult.Ok(it, existing) }
        }

        // A replay only returns when both the ledger entry and the account exist. If the account
        // is gone, control falls through to this lookup and the call is rejected.
        val account0 = store.account(accountId)
            ?: return@transaction MoneyResult.Rejected("账户不存在")
        if (!account0.active) return@transaction MoneyResult.Rejected("账户状态不可用")
        // Uses strict greater-than, so an amount equal to the single limit passes. Example: a
        // limit of 3000 accepts 3000 and rejects 3001.
        if (amountCents > account0.singleLimitCents) {
            return@transaction MoneyResult.Rejected("超出单笔限额（${yuan(account0.singleLimitCents)}）")
        }
        // The day reset lives only in this copy and reaches the store through putAccount below;
        // rejected calls leave todayDate as it was.
        val account = refreshDay(account0)
        // Example: limit 10000 with 8000 spent today rejects 2500 (10500) but accepts 2000
        // (exactly 10000). If yesterday's 8000 was reset to 0, 2500 passes.
        if (account.todaySpentCents + amountCents > account.dailyLimitCents) {
            return@transaction MoneyResult.Rejected(
                "超出当日限额（${yuan(account.dailyLimitCents)}，今日已消费 ${yuan(account.todaySpentCents)}）",
            )
        }
        // Compares against available, not balance, because earlier uncaptured holds have already
        // lowered available while balance stays put.
        if (account.availableCents < amountCents) {
            return@transaction MoneyResult.Rejected(
                "余额不足：可用 ${yuan(account.availableCents)}，本单 ${yuan(amountCents)}",
            )
        }

        val now = clock()
        // Example: balance 5000 and available 5000, hold 1200, gives available 3800 and todaySpent
        // up by 1200, while balance remains 5000.
        val newAvailable = account.availableCents - amountCents
        val updated = account.copy(
            availableCents = newAvailable,
            todaySpentCents = account.todaySpentCents + amountCents,
            version = account.version + 1,
            updatedAt = now,
        )
        store.putAccount(updated)
        // The HOLD entry has direction NONE and records the unchanged balance, so it marks the
        // reservation without moving money.
        val entry = store.appendLedger(
            LedgerEntry(
                accountId = accountId,
                kind = LedgerKind.HOLD,
                direction = LedgerDirection.NONE,
                amountCents = amountCents,
                balanceAfter = updated.balanceCents,     // 真金不动
                availableAfter = newAvailable,
                orderId = orderId,
                idemKey = idemKey,
                createdAt = now,
            ),
        )
        // 台账（预占）写入的同时登记交易态，供 capture/void 查单。
        store.putCardTransaction(
            CardTransaction(
                orderId = orderId, cardId = null, accountId = accountId,
                amountCents = amountCents, kind = TxKind.HOLD, state = TxState.DONE,
                idemKey = idemKey, entryId = entry.entryId, createdAt = now,
            ),
        )
        // Returns the stored account copy and the appended entry, whose entryId capture and void
        // later use as entryRef.
        MoneyResult.Ok(updated, entry)
    }

    /**
     * 扣款：按 [orderId] 查 HOLD 占位定账额，原子完成 `balance -= amount`。
     *
     * 账户 balance < 额度 → [MoneyResult.Rejected]（禁止透支）。幂等：同一 orderId 重复调用只扣一次。
     * 无该 orderId 占位或占位已释放 → Rejected。
     */
    fun capture(orderId: String): MoneyResult = store.transaction {
        // The amount to charge comes from the HOLD record, not from the caller, so capture always
        // takes exactly what was held.
        val hold = store.cardTransaction(orderId, TxKind.HOLD)
            ?: return@transaction MoneyResult.Rejected("订单 $orderId 没有占位记录，不能扣款")

        // The key is derived from orderId, so an order can be captured at most once. A replay
        // returns the account as it is now, not as it was right after the capture.
        store.ledgerByKey("capture:$orderId")?.let { existing ->
            store.account(hold.accountId ?: 0L)
                ?.let { return@transaction MoneyResult.Ok(it, existing) }
        }
        // 已预占释放则不可再扣款，防释放后被实体化。
        val voided = store.cardTransaction(orderId, TxKind.VOID)
        // Only a void recorded as DONE blocks the capture.
        if (voided?.state == TxState.DONE) {
            return@transaction MoneyResult.Rejected("订单 $orderId 已释放，不能扣款")
        }

        val account = store.account(hold.accountId ?: 0L)
            ?: return@transaction MoneyResult.Rejected("账户不存在")
        // Example: balance 1000 against a 1200 hold is rejected. With balance 5000 the capture
        // proceeds.
        if (account.balanceCents < hold.amountCents) {
            return@transaction MoneyResult.Rejected("账户余额小于扣款金额，禁止透支")
        }
        val now = clock()

        // CAPTURE：真扣款。可用额由 hold 时已扣过，这里只消耗 balance。
        val newBalance = account.balanceCents - hold.amountCents
        // Example: balance 5000 and available 3800 after a 1200 hold become balance 3800 and
        // available 3800, so the two match again once the hold is settled.
        val updated = account.copy(
            balanceCents = newBalance,
            version = account.version + 1,
            updatedAt = now,
        )
        store.putAccount(updated)
        // entryRef points at the HOLD entry, linking the charge back to its reservation in the
        // ledger.
        val entry = store.appendLedger(
            LedgerEntry(
                accountId = updated.accountId, kind = LedgerKind.CAPTURE,
                direction = LedgerDirection.DEBIT, amountCents = hold.amountCents,
                balanceAfter = newBalance, availableAfter = updated.availableCents,
                orderId = orderId, entryRef = hold.entryId,
                idemKey = "capture:$orderId", createdAt = now,
            ),
        )
        store.putCardTransaction(
            CardTransaction(
                orderId = orderId, cardId = hold.cardId, accountId = hold.accountId,
                amountCents = hold.amountCents, kind = TxKind.CAPTURE, state = TxState.DONE,
                idemKey = "capture:$orderId", entryId = entry.entryId, createdAt = now,
            ),
        )
        MoneyResult.Ok(updated, entry)
    }

    /**
     * 释放预占：归还可用额，**不动 balance**。幂等：同一 orderId 只释放一次。
     * 已 CAPTURE（不能释放已扣款）→ Rejected。无该 orderId 占位 → Rejected。
     */
    fun void_(orderId: String, reason: String): MoneyResult = store.transaction {
        // Voiding needs the same HOLD record that capture reads. Its amount is what gets returned
        // to available.
        val hold = store.cardTransaction(orderId, TxKind.HOLD)
            ?: return@transaction MoneyResult.Rejected("订单 $orderId 没有占位记录")
        store.ledgerByKey("void:$orderId")?.let { existing ->
            store.account(hold.accountId ?: 0L)
                ?.let { return@transaction MoneyResult.Ok(it, existing) }
        }
        // Only a DONE capture blocks the void; captured orders must go through reverse instead.
        val captured = store.cardTransaction(orderId, TxKind.CAPTURE)
        if (captured?.state == TxState.DONE) {
            return@transaction MoneyResult.Rejected("订单已扣款，不能释放，请走冲正")
        }
        val account = store.account(hold.accountId ?: 0L)
            ?: return@transaction MoneyResult.Rejected("账户不存在")

        val now = clock()
        // VOID：归还可用额（把 HOLD 扣过的还回去），钳位防异常累积超过 balance。
        val newAvailable = (account.availableCents + hold.amountCents).coerceAtMost(account.balanceCents)
        // todaySpent is lowered by the held amount, floored at 0, only when the hold was counted
        // on the account's current day. No day reset runs in this method.
        val updated = account.copy(
            availableCents = newAvailable,
            todaySpentCents = spentLess(account, hold.createdAt, hold.amountCents),
            version = account.version + 1, updatedAt = now,
        )
        // Example: available 3800, hold 1200 and balance 5000 give min(5000, 5000) = 5000. If
        // todaySpent was 3000 and the hold was made on the account's current day, it becomes 1800.
        store.putAccount(updated)
        val entry = store.appendLedger(
            LedgerEntry(
                accountId = updated.accountId, kind = LedgerKind.VOID,
                direction = LedgerDirection.NONE, amountCents = hold.amountCents,
                balanceAfter = updated.balanceCents,            // 释放只动可用额
                availableAfter = newAvailable,
                orderId = orderId, entryRef = hold.entryId,
                idemKey = "void:$orderId", operator = reason.ifBlank { null }, createdAt = now,
            ),
        )
        store.putCardTransaction(
            CardTransaction(
                orderId = orderId, cardId = hold.cardId, accountId = hold.accountId,
                amountCents = hold.amountCents, kind = TxKind.VOID, state = TxState.DONE,
                idemKey = "void:$orderId", entryId = entry.entryId, createdAt = now,
            ),
        )
        MoneyResult.Ok(updated, entry)
    }

    /**
     * 冲正（退款）：按 [orderId] 找 CAPTURE 原单额，原子**归还 balance + available**
     * 并记 REVERSAL（关联原 CAPTURE），随即把 todaySpent 回补。
     *
     * 幂等：同一 orderId 重复调用只冲正一次。原单没有扣款记录 → Rejected。
     */
    fun reverse(orderId: String, reason: String): MoneyResult = store.transaction {
        // Reversal is keyed on the CAPTURE record and refunds its amount, which equals the held
        // amount.
        val capture = store.cardTransaction(orderId, TxKind.CAPTURE)
            ?: return@transaction MoneyResult.Rejected("订单 $orderId 没有扣款记录，无需冲正")
        // The reversal: key allows one reversal per order. Replays return the current account with
        // the first REVERSAL entry.
        store.ledgerByKey("reversal:$orderId")?.let { existing ->
            store.account(capture.accountId ?: 0L)
                ?.let { return@transaction MoneyResult.Ok(it, existing) }
        }
        val account = store.account(capture.accountId ?: 0L)
            ?: return@transaction MoneyResult.Rejected("账户不存在")

        val now = clock()
        // 先做跨天校准，再归还 balance + available；todaySpent 只在原单的预占记在今天时回补。
        val refreshed = refreshDay(account)
        // The day reset runs first, so a hold from an earlier day no longer matches todayDate and
        // todaySpent stays unchanged. Example: balance 3800 and available 3800, reversing 1200,
        // give 5000 and 5000.
        val updated = refreshed.copy(
            balanceCents = refreshed.balanceCents + capture.amountCents,
            availableCents = refreshed.availableCents + capture.amountCents,
            todaySpentCents = spentLess(
                refreshed, store.cardTransaction(orderId, TxKind.HOLD)?.createdAt ?: capture.createdAt, capture.amountCents,
            ),
            version = refreshed.version + 1,
            updatedAt = now,
        )
        store.putAccount(updated)
        // The CREDIT entry references the CAPTURE entry, so a refund can be traced to the charge
        // it undoes.
        val entry = store.appendLedger(
            LedgerEntry(
                accountId = updated.accountId, kind = LedgerKind.REVERSAL,
                direction = LedgerDirection.CREDIT, amountCents = capture.amountCents,
                balanceAfter = updated.balanceCents, availableAfter = updated.availableCents,
                orderId = orderId, entryRef = capture.entryId, // 关联原 CAPTURE，审计链不断裂
                idemKey = "reversal:$orderId", operator = reason.ifBlank { null },
                createdAt = now,
            ),
        )
        store.putCardTransaction(
            CardTransaction(
                orderId = orderId, cardId = capture.cardId, accountId = capture.accountId,
                amountCents = capture.amountCents, kind = TxKind.REVERSAL,
                state = TxState.DONE, idemKey = "reversal:$orderId",
                entryId = entry.entryId, createdAt = now,
            ),
        )
        MoneyResult.Ok(updated, entry)
    }

    /** 充值：原子记 RECHARGE + 余额/可用额同加。幂等：同 [idemKey] 只充一次。 */
    fun recharge(accountId: Long, amountCents: Long, operator: String, idemKey: String): MoneyResult =
        store.transaction {
            // Recharge requires a positive amount. Zero and negatives are rejected before any
            // lookup.
            if (amountCents <= 0) return@transaction MoneyResult.Rejected("充值金额必须大于 0")
            // The key is chosen by the caller, so retrying a recharge with the same key credits
            // the account only once.
            store.ledgerByKey(idemKey)?.let { existing ->
                store.account(accountId)?.let { return@transaction MoneyResult.Ok(it, existing) }
            }
            val account = store.account(accountId)
                ?: return@transaction MoneyResult.Rejected("账户不存在")
            if (!account.active) return@transaction MoneyResult.Rejected("账户状态不可用")
            // Example: limit 50000 with balance 45000 accepts 5000 (exactly 50000) and rejects
            // 6000.
            if (account.balanceCents + amountCents > account.balanceLimitCents) {
                return@transaction MoneyResult.Rejected("超出余额上限 ${yuan(account.balanceLimitCents)}")
            }
            val now = clock()
            // Balance and available rise by the same amount, so money reserved by open holds stays
            // reserved.
            val updated = account.copy(
                balanceCents = account.balanceCents + amountCents,
                availableCents = account.availableCents + amountCents,
                version = account.version + 1, updatedAt = now,
            )
            store.putAccount(updated)
            // A recharge entry carries no orderId, since it belongs to no vending order.
            val entry = store.appendLedger(
                LedgerEntry(
                    accountId = accountId, kind = LedgerKind.RECHARGE,
                    direction = LedgerDirection.CREDIT, amountCents = amountCents,
                    balanceAfter = updated.balanceCents, availableAfter = updated.availableCents,
                    idemKey = idemKey, operator = operator.ifBlank { null }, createdAt = now,
                ),
            )
            MoneyResult.Ok(updated, entry)
        }

    /**
     * 直接查询账户当前余额（按 [accountId]，无需查卡）。账户不存在返回 0。
     */
    fun balanceOf(accountId: Long): Long = store.account(accountId)?.balanceCents ?: 0L

    /** 管理后台调账：把余额 **直接设为** [targetCents]，可增可减；非充值/扣费，等价手工含符号补录。 */
    fun adjustBalance(
        accountId: Long, targetCents: Long, operator: String, idemKey: String,
    ): MoneyResult =
        store.transaction {
            // The replay check comes after this, so a negative target is rejected even for a known
            // key.
            if (targetCents < 0) return@transaction MoneyResult.Rejected("目标余额不能为负")
            store.ledgerByKey(idemKey)?.let { existing ->
                store.account(accountId)?.let { return@transaction MoneyResult.Ok(it, existing) }
            }
            val account = store.account(accountId)
                ?: return@transaction MoneyResult.Rejected("账户不存在")
            // Only CLOSED blocks an adjustment. A FROZEN account can still be adjusted, whereas
            // recharge requires active.
            if (account.status == AccountStatus.CLOSED) {
                return@transaction MoneyResult.Rejected("账户已关闭，不能调整余额")
            }
            val delta = targetCents - account.balanceCents // 正=充值补录，负=扣费，0=无变化
            // An unchanged target is rejected instead of writing a zero-amount entry.
            if (delta == 0L) return@transaction MoneyResult.Rejected("目标余额与当前余额相同")
            // 冻结额保持不动；钳位到 [0, targetCents] 防止负可用/ 超真金。
            val frozen = (account.balanceCents - account.availableCents).coerceAtLeast(0)
            // The held part (balance minus available) is kept out of the new available. Example:
            // balance 5000 and available 3800 hold 1200, so target 3000 gives 1800, while target
            // 1000 gives -200, clamped to 0.
            val newAvailable = (targetCents - frozen).coerceAtLeast(0)
            val now = clock()
            val updated = account.copy(
                balanceCents = targetCents, availableCents = newAvailable,
                version = account.version + 1, updatedAt = now,
            )
            store.putAccount(updated)
            // The direction follows the sign of delta and the amount is stored as its absolute
            // value. Example: 5000 to 3000 writes DEBIT 2000.
            val dir = if (delta > 0) LedgerDirection.CREDIT else LedgerDirection.DEBIT
            val entry = store.appendLedger(
                LedgerEntry(
                    accountId = accountId, kind = LedgerKind.ADJUST,
                    direction = dir, amountCents = if (delta > 0) delta else -delta,
                    balanceAfter = targetCents, availableAfter = newAvailable,
                    idemKey = idemKey, operator = operator.ifBlank { null }, createdAt = now,
                ),
            )
            MoneyResult.Ok(updated, entry)
        }

    // —— 对账 ——

    /** 对账：缓存 balance 必须**逐分等于**台账折算和。账户不存在返回 false。 */
    fun verify(accountId: Long): Boolean {
        // A missing account reports false, the same result as a mismatch.
        val account = store.account(accountId) ?: return false
        return ledgerSum(accountId) == account.balanceCents
    }

    // Adds signedCents over every ledger entry of the account, including HOLD and VOID entries.
    fun ledgerSum(accountId: Long): Long =
        store.ledger(accountId).sumOf { it.signedCents }

    // —— 账户创建 ——

    /** 新建账户（默认限额 30/100/500 元，0 余额）；期初余额记一笔 RECHARGE，对账才平。 */
    fun createAccount(
        initialCents: Long = 0,
        singleLimitCents: Long = 3000L,
        dailyLimitCents: Long = 10000L,
        balanceLimitCents: Long = 50000L,
        status: AccountStatus = AccountStatus.ACTIVE,
    ): Account = store.transaction {
        // todayDate starts on the creation day, so the first hold finds no day change and keeps
        // todaySpent at 0.
        val now = clock()
        // insertAccount returns the stored account with its assigned accountId, which the open:
        // key uses. Initial balances of zero or below write no ledger entry.
        store.insertAccount(
            Account(
                balanceCents = initialCents, availableCents = initialCents, status = status,
                singleLimitCents = singleLimitCents, dailyLimitCents = dailyLimitCents,
                balanceLimitCents = balanceLimitCents,
                todayDate = dateKey(now), updatedAt = now,
            ),
        ).also { account ->
            if (initialCents > 0) store.appendLedger(
                LedgerEntry(
                    accountId = account.accountId, kind = LedgerKind.RECHARGE,
                    direction = LedgerDirection.CREDIT, amountCents = initialCents,
                    balanceAfter = initialCents, availableAfter = initialCents,
                    idemKey = "open:${account.accountId}", createdAt = now,
                ),
            )
        }
    }

    // —— 内部 ——

    /** 该 nowMs 所属的跨天键（本地时区 yyyy-MM-dd），用于 [refreshDay] 自然日重置。 */
    private fun dateKey(now: Long): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(now))

    /** 跨天延迟重置：自然日 ≠ todayDate → todaySpentCents 归零、todayDate 推进。返回经校准的账户。 */
    private fun refreshDay(account: Account): Account {
        // The comparison uses the clock's current day, not updatedAt. Only a copy is returned, and
        // callers must store it for the reset to stick.
        val today = dateKey(clock())
        return if (account.todayDate == today) account
        else account.copy(todaySpentCents = 0, todayDate = today)
    }

    /** todaySpent less [amountCents], floored at 0, when [spentAt] falls on the account's current day; else unchanged. */
    private fun spentLess(account: Account, spentAt: Long, amountCents: Long): Long =
        if (dateKey(spentAt) != account.todayDate) account.todaySpentCents
        else (account.todaySpentCents - amountCents).coerceAtLeast(0)

    // Converts cents to a two-decimal yuan string for messages. Example: 1234 becomes "12.34 元".
    private fun yuan(cents: Long): String = String.format(Locale.US, "%.2f 元", cents / 100.0)
}
