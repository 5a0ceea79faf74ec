/*
 * Stores vending slots, stock and status logs, accounts, cards, ledger entries and card
 * transactions in SQLite, using the hand-written Cursor-to-model and model-to-ContentValues
 * mappers at the bottom of the file, while orders go to OrderMonthFiles. Each table method runs a
 * query, insert or update on the writable database from VendingDb and maps rows back through the
 * Cursor extensions. Inserts return a copy of the model carrying the row id the database
 * generated. Every order read or write first calls ensureOrdersMigrated, which on its first call
 * in a session moves legacy orders rows with their order_item line into the month files and then
 * empties both tables.
 */
package com.talvovik.vending.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.AccountStatus
import com.talvovik.vending.business.model.Card
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.model.CardTransaction
import com.talvovik.vending.business.model.DeliveryMode
import com.talvovik.vending.business.model.LedgerDirection
import com.talvovik.vending.business.model.LedgerEntry
import com.talvovik.vending.business.model.LedgerKind
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderLine
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.model.SlotStatusLog
import com.talvovik.vending.business.model.SlotStockLog
import com.talvovik.vending.business.model.StockLogKind
import com.talvovik.vending.business.model.TxKind
import com.talvovik.vending.business.model.TxState
import com.talvovik.vending.business.store.VendingStore

/**
 * [VendingStore] 的 SQLite 实现。
 *
 * 订单流水已迁出 SQLite：首次订单读写时跑一次迁移，把 `orders`/`order_item` 的历史读出后写入按月文件，
 * 随后清空旧表；此后订单读写全走 [OrderMonthFiles]。
 *
 * 无外部 orm：[VendingDb] 提供数据库，原始 [SQLiteDatabase] + 手写 row↔model 映射。
 */
class SqliteVendingStore(
    private val helper: VendingDb,
    private val orderFiles: OrderMonthFiles,
) : VendingStore {

    private companion object {
        /**
         * Log tag used only for the one-line order migration summary.
         */
        private const val TAG = "VemOrders"
    }

    /**
     * Re-reads helper.writableDatabase on every access instead of caching it, so all methods go
     * through the helper.
     */
    private val db: SQLiteDatabase get() = helper.writableDatabase

    /** 迁移标志：本会话是否已把旧 SQLite 订单迁完（首次订单读写触发，之后零成本跳过）。 */
    @Volatile
    private var ordersMigrated = false

    /**
     * Commits only when block returns normally; if block throws, setTransactionSuccessful is
     * skipped, endTransaction rolls back every write made inside, and the exception reaches the
     * caller.
     */
    override fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        try {
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the first matching row, or null when no slot has that channel.
     */
    override fun slot(logicalChannel: Int): Slot? =
        db.query(
            "slot", null, "logical_channel=?",
            arrayOf(logicalChannel.toString()), null, null, null,
        ).use { if (it.moveToFirst()) it.toSlot() else null }

    /**
     * generateSequence stops at the first null, which moveToNext produces once rows run out; rows
     * come in ascending logical_channel order.
     */
    override fun slots(): List<Slot> =
        db.query("slot", null, null, null, null, null, "logical_channel")
            .use { generateSequence { if (it.moveToNext()) it.toSlot() else null }.toList() }

    override fun putSlot(slot: Slot) {
        // Keeps 0 ≤ reserved ≤ stock ≤ capacity: capacity 10 with stock 12 fails here with
        // IllegalArgumentException, and stock 5 with reserved 6 fails the next check, before
        // anything is written.
        require(slot.stock in 0..slot.capacity) {
            "库存 ${slot.stock} 超出 0–${slot.capacity}"
        }
        require(slot.reserved in 0..slot.stock) {
            "占位 ${slot.reserved} 超出 0–${slot.stock}"
        }
        // toValues includes logical_channel, and CONFLICT_REPLACE deletes any conflicting row
        // before writing this one, so putSlot serves as both insert and full update.
        db.insertWithOnConflict("slot", null, slot.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun deleteSlot(logicalChannel: Int) {
        // Deleting a channel that does not exist changes nothing; its stock and status logs are
        // not touched.
        db.delete("slot", "logical_channel=?", arrayOf(logicalChannel.toString()))
    }

    override fun appendStockLog(log: SlotStockLog): SlotStockLog {
        // A log with a non-null idemKey that is already stored returns the stored row and inserts
        // nothing, even if the new log's fields differ; a null key always inserts.
        log.idemKey?.let { key -> stockLogByKey(key)?.let { return it } }
        // toValues omits log_id, so the database assigns it; insertOrThrow raises SQLException
        // instead of returning -1 on failure.
        val id = db.insertOrThrow("slot_stock_log", null, log.toValues())
        return log.copy(logId = id)
    }

    /**
     * Ordered by log_id, which is insertion order.
     */
    override fun stockLogs(logicalChannel: Int): List<SlotStockLog> =
        db.query(
            "slot_stock_log", null, "logical_channel=?",
            arrayOf(logicalChannel.toString()), null, null, "log_id",
        ).use { generateSequence { if (it.moveToNext()) it.toStockLog() else null }.toList() }

    override fun stockLogByKey(idemKey: String): SlotStockLog? =
        db.query(
            "slot_stock_log", null, "idem_key=?", arrayOf(idemKey), null, null, null,
        ).use { if (it.moveToFirst()) it.toStockLog() else null }

    override fun appendSlotStatusLog(log: SlotStatusLog): SlotStatusLog {
        // Unlike appendStockLog there is no idempotency check, so each call adds a new row.
        val id = db.insertOrThrow("slot_status_log", null, log.toValues())
        return log.copy(logId = id)
    }

    override fun slotStatusLogs(logicalChannel: Int): List<SlotStatusLog> =
        db.query(
            "slot_status_log", null, "logical_channel=?",
            arrayOf(logicalChannel.toString()), null, null, "log_id",
        ).use { generateSequence { if (it.moveToNext()) it.toSlotStatusLog() else null }.toList() }

    override fun account(accountId: Long): Account? =
        db.query(
            "account", null, "account_id=?", arrayOf(accountId.toString()), null, null, null,
        ).use { if (it.moveToFirst()) it.toAccount() else null }

    override fun accounts(): List<Account> =
        db.query("account", null, null, null, null, null, "account_id")
            .use { generateSequence { if (it.moveToNext()) it.toAccount() else null }.toList() }

    override fun insertAccount(account: Account): Account {
        // Account.toValues never writes account_id, so the database assigns the id that is
        // returned in the copy.
        val id = db.insertOrThrow("account", null, account.copy(accountId = 0).toValues())
        return account.copy(accountId = id)
    }

    override fun putAccount(account: Account) {
        // An id of 0 or less is rejected; a positive id with no matching row updates nothing and
        // raises no error. The version column is written as given, not compared.
        require(account.accountId > 0) { "更新账户必须带 accountId" }
        db.update(
            "account", account.toValues(), "account_id=?",
            arrayOf(account.accountId.toString()),
        )
    }

    override fun cardByHash(cardNoHash: String): Card? =
        db.query(
            "card", null, "card_no_hash=?", arrayOf(cardNoHash), null, null, null,
        ).use { if (it.moveToFirst()) it.toCard() else null }

    override fun cards(): List<Card> =
        db.query("card", null, null, null, null, null, "card_id")
            .use { generateSequence { if (it.moveToNext()) it.toCard() else null }.toList() }

    override fun insertCard(card: Card): Card {
        // Same pattern as insertAccount: card_id is left to the database and returned in the copy.
        val id = db.insertOrThrow("card", null, card.copy(cardId = 0).toValues())
        return card.copy(cardId = id)
    }

    override fun putCard(card: Card) {
        // Like putAccount, a missing card_id row makes the update silently affect zero rows.
        require(card.cardId > 0) { "更新卡必须带 cardId" }
        db.update("card", card.toValues(), "card_id=?", arrayOf(card.cardId.toString()))
    }

    override fun appendLedger(entry: LedgerEntry): LedgerEntry {
        // 同钥幂等复用，不重复记（幂等判定复用 ledgerByKey）
        ledgerByKey(entry.idemKey)?.let { return it }
        val id = db.insertOrThrow("ledger_entry", null, entry.copy(entryId = 0).toValues())
        return entry.copy(entryId = id)
    }

    /**
     * Entries for one account come back in entry_id order, oldest insert first.
     */
    override fun ledger(accountId: Long): List<LedgerEntry> =
        db.query(
            "ledger_entry", null, "account_id=?",
            arrayOf(accountId.toString()), null, null, "entry_id",
        ).use { generateSequence { if (it.moveToNext()) it.toLedger() else null }.toList() }

    override fun ledgerByKey(idemKey: String): LedgerEntry? =
        db.query(
            "ledger_entry", null, "idem_key=?", arrayOf(idemKey), null, null, null,
        ).use { if (it.moveToFirst()) it.toLedger() else null }

    /**
     * If several rows share the order and kind, ordering by id returns the earliest one.
     */
    override fun cardTransaction(orderId: String, kind: TxKind): CardTransaction? =
        db.query(
            "card_transaction", null, "order_id=? AND kind=?",
            arrayOf(orderId, kind.name), null, null, "id",
        ).use { if (it.moveToFirst()) it.toCardTransaction() else null }

    override fun putCardTransaction(tx: CardTransaction): CardTransaction {
        val values = tx.copy(id = 0).toValues()
        // An id of 0 marks a new transaction, which is inserted and returned with its new id; any
        // other id updates that row and returns tx unchanged, even if no row matched.
        return if (tx.id == 0L) {
            tx.copy(id = db.insertOrThrow("card_transaction", null, values))
        } else {
            db.update("card_transaction", values, "id=?", arrayOf(tx.id.toString()))
            tx
        }
    }

    /** 订单读：先确保旧表迁移已跑过，再读按月文件。 */
    override fun order(orderId: String): Order? {
        // Migration must run before the file lookup, or orders still in the legacy tables would
        // not be found.
        ensureOrdersMigrated()
        return orderFiles.find(orderId)
    }

    override fun orders(): List<Order> {
        ensureOrdersMigrated()
        return orderFiles.readAll()
    }

    /** 订单写：先确保旧表迁移已跑过，再写按月文件。 */
    override fun putOrder(order: Order) {
        ensureOrdersMigrated()
        orderFiles.write(order)
    }

    /**
     * 把旧 SQLite `orders`/`order_item` 一次性迁到按月文件，然后清表。
     *
     * 清表用 delete 而非 drop：保留表结构。
     * 本会话内只跑一次（[ordersMigrated] 置位）。
     */
    private fun ensureOrdersMigrated() {
        // Once the flag is set, later order calls skip the legacy query and delete entirely.
        if (ordersMigrated) return
        // Reads every legacy header and line before writing anything to the month files.
        val legacy = legacyOrders()
        if (legacy.isNotEmpty()) {
            // The result's before and after counts and cent totals are logged so the copy can be
            // compared; for example, 3 orders totalling 1500 cents should appear on both sides of
            // the arrow.
            val result = orderFiles.migrate(legacy)
            Log.i(
                TAG,
                "订单迁移：${result.beforeCount} 条/${result.beforeAmountCents} 分 → " +
                    "${result.afterCount} 条/${result.afterAmountCents} 分，" +
                    "${result.files.size} 个月份文件",
            )
        }
        // 迁移写完（或本就无旧数据）→ 清旧表，后续走文件
        db.beginTransaction()
        // Runs only after migrate returns, and also when there was nothing to migrate; if migrate
        // throws, the tables are kept and the flag stays unset, so the next order call tries
        // again.
        try {
            // order_item is cleared before orders inside one transaction, so both tables are
            // emptied together or not at all.
            db.delete("order_item", null, null)
            db.delete("orders", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Set only after the delete commits; a failed delete leaves it false.
        ordersMigrated = true
    }

    /** 从旧 SQLite 读全订单（含明细），供迁移用；表空返空列表。 */
    private fun legacyOrders(): List<Order> =
        db.query("orders", null, null, null, null, null, "created_at").use { cursor ->
            generateSequence { if (cursor.moveToNext()) cursor.toOrderHeader() else null }.toList()
        }.map { header ->
            header.copy(
                line = db.query(
                    "order_item", null, "order_id=?",
                    arrayOf(header.id), null, null, null,
                ).use { if (it.moveToFirst()) it.toOrderLine() else null },
            )
        }
}


// ============ Cursor 行映射（列名 -> Kotlin） ============

private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name))
/**
 * Checks isNull before reading so that SQL NULL becomes Kotlin null rather than a default value;
 * getColumnIndexOrThrow throws IllegalArgumentException when the column is missing.
 */
private fun Cursor.strOrNull(name: String): String? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getString(i)
}
private fun Cursor.long_(name: String): Long = getLong(getColumnIndexOrThrow(name))
private fun Cursor.longOrNull(name: String): Long? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getLong(i)
}
private fun Cursor.int_(name: String): Int = getInt(getColumnIndexOrThrow(name))
private fun Cursor.intOrNull(name: String): Int? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getInt(i)
}

/**
 * Enum columns are read with valueOf, so stored text that matches no constant throws
 * IllegalArgumentException.
 */
internal fun Cursor.toSlot() = Slot(
    logicalChannel = int_("logical_channel"),
    priceCents = long_("price_cents"),
    capacity = int_("capacity"),
    stock = int_("stock"),
    reserved = int_("reserved"),
    lowThreshold = int_("low_threshold"),
    deliveryMode = DeliveryMode.valueOf(str("delivery_mode")),
    unitsPerCycle = int_("units_per_cycle"),
    status = SlotStatus.valueOf(str("status")),
    version = long_("version"),
    updatedAt = long_("updated_at"),
)

/**
 * Enums are stored by name, which toSlot reads back with valueOf.
 */
private fun Slot.toValues(): ContentValues = ContentValues().apply {
    put("logical_channel", logicalChannel); put("price_cents", priceCents)
    put("capacity", capacity); put("stock", stock)
    put("reserved", reserved); put("low_threshold", lowThreshold)
    put("delivery_mode", deliveryMode.name); put("units_per_cycle", unitsPerCycle)
    put("status", status.name); put("version", version); put("updated_at", updatedAt)
}

/**
 * Nullable columns map to nullable fields, so a log with no order, batch or idempotency key comes
 * back with nulls.
 */
internal fun Cursor.toStockLog() = SlotStockLog(
    logId = long_("log_id"),
    logicalChannel = int_("logical_channel"),
    kind = StockLogKind.valueOf(str("kind")),
    delta = int_("delta"),
    stockBefore = int_("stock_before"),
    stockAfter = int_("stock_after"),
    capacityBefore = intOrNull("capacity_before"),
    capacityAfter = intOrNull("capacity_after"),
    orderId = strOrNull("order_id"),
    restockBatch = strOrNull("restock_batch"),
    reason = strOrNull("reason"),
    operator = strOrNull("operator"),
    idemKey = strOrNull("idem_key"),
    createdAt = long_("created_at"),
)

/**
 * log_id is left out so the database assigns it; null fields are written as SQL NULL.
 */
private fun SlotStockLog.toValues(): ContentValues = ContentValues().apply {
    put("logical_channel", logicalChannel); put("kind", kind.name); put("delta", delta)
    put("stock_before", stockBefore); put("stock_after", stockAfter)
    put("capacity_before", capacityBefore); put("capacity_after", capacityAfter)
    put("order_id", orderId); put("restock_batch", restockBatch)
    put("reason", reason); put("operator", operator)
    put("idem_key", idemKey); put("created_at", createdAt)
}

internal fun Cursor.toSlotStatusLog() = SlotStatusLog(
    logId = long_("log_id"),
    logicalChannel = int_("logical_channel"),
    fromStatus = SlotStatus.valueOf(str("from_status")),
    toStatus = SlotStatus.valueOf(str("to_status")),
    reason = strOrNull("reason"),
    operator = strOrNull("operator"),
    createdAt = long_("created_at"),
)

/**
 * log_id is left out, as in the stock log mapping.
 */
private fun SlotStatusLog.toValues(): ContentValues = ContentValues().apply {
    put("logical_channel", logicalChannel); put("from_status", fromStatus.name)
    put("to_status", toStatus.name); put("reason", reason)
    put("operator", operator); put("created_at", createdAt)
}

/**
 * A NULL today_date is read back as an empty string, not null.
 */
internal fun Cursor.toAccount() = Account(
    accountId = long_("account_id"),
    balanceCents = long_("balance_cents"),
    availableCents = long_("available_cents"),
    status = AccountStatus.valueOf(str("status")),
    singleLimitCents = long_("single_limit_cents"),
    dailyLimitCents = long_("daily_limit_cents"),
    balanceLimitCents = long_("balance_limit_cents"),
    todaySpentCents = long_("today_spent_cents"),
    todayDate = strOrNull("today_date") ?: "",
    version = long_("version"),
    updatedAt = long_("updated_at"),
)

/**
 * account_id is absent, so the same values work for both insert and the id-filtered update.
 */
private fun Account.toValues(): ContentValues = ContentValues().apply {
    put("balance_cents", balanceCents); put("available_cents", availableCents)
    put("status", status.name)
    put("single_limit_cents", singleLimitCents); put("daily_limit_cents", dailyLimitCents)
    put("balance_limit_cents", balanceLimitCents)
    put("today_spent_cents", todaySpentCents); put("today_date", todayDate)
    put("version", version); put("updated_at", updatedAt)
}

/**
 * A NULL member_name is read back as an empty string.
 */
internal fun Cursor.toCard() = Card(
    cardId = long_("card_id"),
    cardNoHash = str("card_no_hash"),
    cardNoMask = str("card_no_mask"),
    status = CardStatus.valueOf(str("status")),
    accountId = long_("account_id"),
    batchId = strOrNull("batch_id"),
    memberName = strOrNull("member_name") ?: "",
    createdAt = long_("created_at"),
    updatedAt = long_("updated_at"),
)

/**
 * card_id is omitted; the database assigns it on insert, and putCard filters by it on update.
 */
private fun Card.toValues(): ContentValues = ContentValues().apply {
    put("card_no_hash", cardNoHash); put("card_no_mask", cardNoMask); put("status", status.name)
    put("account_id", accountId); put("batch_id", batchId); put("member_name", memberName)
    put("created_at", createdAt); put("updated_at", updatedAt)
}

/**
 * idem_key is read with str, so this mapping expects it to be present on every row.
 */
internal fun Cursor.toLedger() = LedgerEntry(
    entryId = long_("entry_id"),
    accountId = long_("account_id"),
    kind = LedgerKind.valueOf(str("kind")),
    direction = LedgerDirection.valueOf(str("direction")),
    amountCents = long_("amount_cents"),
    balanceAfter = long_("balance_after"),
    availableAfter = long_("available_after"),
    orderId = strOrNull("order_id"),
    entryRef = longOrNull("entry_ref"),
    idemKey = str("idem_key"),
    operator = strOrNull("operator"),
    createdAt = long_("created_at"),
)

/**
 * entry_id is omitted; appendLedger takes it from the insert result.
 */
private fun LedgerEntry.toValues(): ContentValues = ContentValues().apply {
    put("account_id", accountId); put("kind", kind.name); put("direction", direction.name)
    put("amount_cents", amountCents); put("balance_after", balanceAfter)
    put("available_after", availableAfter); put("order_id", orderId); put("entry_ref", entryRef)
    put("idem_key", idemKey); put("operator", operator); put("created_at", createdAt)
}

/**
 * card_id, account_id and entry_id may be NULL and come back as null.
 */
internal fun Cursor.toCardTransaction() = CardTransaction(
    id = long_("id"),
    orderId = str("order_id"),
    cardId = longOrNull("card_id"),
    accountId = longOrNull("account_id"),
    amountCents = long_("amount_cents"),
    kind = TxKind.valueOf(str("kind")),
    state = TxState.valueOf(str("state")),
    idemKey = str("idem_key"),
    failReason = strOrNull("fail_reason"),
    entryId = longOrNull("entry_id"),
    createdAt = long_("created_at"),
)

/**
 * id is omitted; putCardTransaction uses it only as the insert-or-update switch and the update
 * filter.
 */
private fun CardTransaction.toValues(): ContentValues = ContentValues().apply {
    put("order_id", orderId); put("card_id", cardId); put("account_id", accountId)
    put("amount_cents", amountCents); put("kind", kind.name); put("state", state.name)
    put("idem_key", idemKey); put("fail_reason", failReason); put("entry_id", entryId)
    put("created_at", createdAt)
}

/**
 * Maps only the order header; legacyOrders fills in the line field from order_item.
 */
internal fun Cursor.toOrderHeader() = Order(
    id = str("id"),
    amountCents = long_("amount_cents"),
    state = OrderState.valueOf(str("state")),
    cardId = longOrNull("card_id"),
    accountId = longOrNull("account_id"),
    note = strOrNull("note"),
    createdAt = long_("created_at"),
    paidAt = longOrNull("paid_at"),
    finishedAt = longOrNull("finished_at"),
)

/**
 * legacyOrders calls this on the first matching order_item row only, so each migrated order
 * carries at most one line, or null when it has none.
 */
internal fun Cursor.toOrderLine() =
    OrderLine(logicalChannel = int_("logical_channel"), priceCents = long_("price_cents"), qty = int_("qty"))
