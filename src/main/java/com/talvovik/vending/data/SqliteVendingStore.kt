package com.talvovik.vending.data

import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.Card
import com.talvovik.vending.business.model.CardTransaction
import com.talvovik.vending.business.model.LedgerEntry
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatusLog
import com.talvovik.vending.business.model.SlotStockLog
import com.talvovik.vending.business.model.TxKind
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
        private const val TAG = "VemOrders"
    }

    private val db: SQLiteDatabase get() = helper.writableDatabase

    /** 迁移标志：本会话是否已把旧 SQLite 订单迁完（首次订单读写触发，之后零成本跳过）。 */
    @Volatile
    private var ordersMigrated = false

    override fun <T> transaction(block: () -> T): T {
        db.beginTransaction()
        try {
            // If the block throws, success is never marked and endTransaction rolls back. An inner
            // failure in a nested call also fails the outer transaction.
            val result = block()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }

    override fun slot(logicalChannel: Int): Slot? =
        db.query(
            "slot", null, "logical_channel=?",
            arrayOf(logicalChannel.toString()), null, null, null,
        ).use { if (it.moveToFirst()) it.toSlot() else null }

    override fun slots(): List<Slot> =
        db.query("slot", null, null, null, null, null, "logical_channel")
            .use { generateSequence { if (it.moveToNext()) it.toSlot() else null }.toList() }

    override fun putSlot(slot: Slot) {
        // Together these keep 0 ≤ reserved ≤ stock ≤ capacity, e.g. capacity 10 allows stock 7
        // with reserved 0–7.
        require(slot.stock in 0..slot.capacity) {
            "库存 ${slot.stock} 超出 0–${slot.capacity}"
        }
        require(slot.reserved in 0..slot.stock) {
            "占位 ${slot.reserved} 超出 0–${slot.stock}"
        }
        // A row with the same key is replaced whole, not merged.
        db.insertWithOnConflict("slot", null, slot.toValues(), SQLiteDatabase.CONFLICT_REPLACE)
    }

    override fun appendStockLog(log: SlotStockLog): SlotStockLog {
        // A repeated non-null key returns the stored row and inserts nothing, so the result can
        // differ from the argument. A null key always inserts.
        log.idemKey?.let { key -> stockLogByKey(key)?.let { return it } }
        val id = db.insertOrThrow("slot_stock_log", null, log.toValues())
        return log.copy(logId = id)
    }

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
        // The row id comes from the insert, whatever accountId the caller passed.
        val id = db.insertOrThrow("account", null, account.copy(accountId = 0).toValues())
        return account.copy(accountId = id)
    }

    override fun putAccount(account: Account) {
        require(account.accountId > 0) { "更新账户必须带 accountId" }
        // An unknown accountId updates zero rows and raises no error.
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
        val id = db.insertOrThrow("card", null, card.copy(cardId = 0).toValues())
        return card.copy(cardId = id)
    }

    override fun putCard(card: Card) {
        require(card.cardId > 0) { "更新卡必须带 cardId" }
        db.update("card", card.toValues(), "card_id=?", arrayOf(card.cardId.toString()))
    }

    override fun appendLedger(entry: LedgerEntry): LedgerEntry {
        // 同钥幂等复用，不重复记（幂等判定复用 ledgerByKey）
        ledgerByKey(entry.idemKey)?.let { return it }
        val id = db.insertOrThrow("ledger_entry", null, entry.copy(entryId = 0).toValues())
        return entry.copy(entryId = id)
    }

    override fun ledger(accountId: Long): List<LedgerEntry> =
        db.query(
            "ledger_entry", null, "account_id=?",
            arrayOf(accountId.toString()), null, null, "entry_id",
        ).use { generateSequence { if (it.moveToNext()) it.toLedger() else null }.toList() }

    override fun ledgerByKey(idemKey: String): LedgerEntry? =
        db.query(
            "ledger_entry", null, "idem_key=?", arrayOf(idemKey), null, null, null,
        ).use { if (it.moveToFirst()) it.toLedger() else null }

    override fun cardTransaction(orderId: String, kind: TxKind): CardTransaction? =
        db.query(
            "card_transaction", null, "order_id=? AND kind=?",
            arrayOf(orderId, kind.name), null, null, "id",
        ).use { if (it.moveToFirst()) it.toCardTransaction() else null }

    override fun putCardTransaction(tx: CardTransaction): CardTransaction {
        val values = tx.copy(id = 0).toValues()
        // Id 0 means a new row; any other id overwrites that row.
        return if (tx.id == 0L) {
            tx.copy(id = db.insertOrThrow("card_transaction", null, values))
        } else {
            db.update("card_transaction", values, "id=?", arrayOf(tx.id.toString()))
            tx
        }
    }

    /** 订单读：先确保旧表迁移已跑过，再读按月文件。 */
    override fun order(orderId: String): Order? {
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
        // Checked without a lock, so only the completed-migration flag short-circuits; until it is
        // set, every order read or write retries the whole migration.
        if (ordersMigrated) return
        val legacy = legacyOrders()
        // Legacy rows are written to the month files before the tables are emptied. If the process
        // dies in between, the rows survive and are migrated again in the next session.
        if (legacy.isNotEmpty()) {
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
        try {
            db.delete("order_item", null, null)
            db.delete("orders", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Set only after the delete commits; a failed delete leaves the flag false and the next
        // order call retries.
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
