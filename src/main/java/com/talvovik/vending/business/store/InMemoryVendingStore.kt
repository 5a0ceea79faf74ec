/*
 * Holds slots, stock and status logs, accounts, cards, ledger entries, card transactions and
 * orders in maps guarded by one fair reentrant lock, and hands out ids from per-kind counters.
 * Each read or write runs under the lock through locked or lockedUnit. transaction holds that same
 * lock across a whole block, so the store calls inside it re-enter on the same thread. The
 * outermost transaction snapshots all maps and counters first, and restores them if the block
 * throws.
 */
package com.talvovik.vending.business.store

import com.talvovik.vending.business.model.Account
import com.talvovik.vending.business.model.Card
import com.talvovik.vending.business.model.CardTransaction
import com.talvovik.vending.business.model.LedgerEntry
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatusLog
import com.talvovik.vending.business.model.SlotStockLog
import com.talvovik.vending.business.model.TxKind
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/** 内存仓库实现；最外层事务失败时回滚到事务开始前的快照。 */
class InMemoryVendingStore : VendingStore {
    /**
     * Fair mode grants the lock to waiting threads roughly in arrival order. Reentrancy lets a
     * transaction block, and restore inside transaction's catch, call the other locked methods
     * without deadlocking.
     */
    private val lock = ReentrantLock(true)
    private val slotsMap = LinkedHashMap<Int, Slot>()
    private val stockLogsMap = LinkedHashMap<Long, SlotStockLog>()
    /**
     * Index from idemKey to logId, kept in step with stockLogsMap by appendStockLog and rebuilt
     * from the logs by restore.
     */
    private val stockLogKeys = HashMap<String, Long>()
    private val statusLogsMap = LinkedHashMap<Long, SlotStatusLog>()
    private val accountsMap = LinkedHashMap<Long, Account>()
    /**
     * Cards are keyed by cardNoHash, not cardId, so lookups and insertCard's duplicate check go by
     * hash.
     */
    private val cardsByHash = HashMap<String, Card>()
    private val ledgerMap = LinkedHashMap<Long, LedgerEntry>()
    private val ledgerKeys = HashMap<String, Long>()
    private val cardTxMap = LinkedHashMap<Long, CardTransaction>()
    private val ordersMap = LinkedHashMap<String, Order>()

    /**
     * Counters start at 1, so an id of 0 can mean "not yet assigned"; putCardTransaction relies on
     * this.
     */
    private var nextStockLogId = 1L
    private var nextStatusLogId = 1L
    private var nextAccountId = 1L
    private var nextCardId = 1L
    private var nextLedgerId = 1L
    private var nextCardTxId = 1L

    /**
     * Counts nested transaction calls by the lock holder; only the step from 0 to 1 takes a
     * snapshot, and only the step back to 0 clears or restores it.
     */
    private var transactionDepth = 0
    private var backup: Snapshot? = null

    /**
     * If an inner transaction throws and the outer block catches the error, depth falls from 2 to
     * 1 with no restore. The outer call then returns normally, so the inner writes are kept.
     */
    override fun <T> transaction(block: () -> T): T = lock.withLock {
        if (transactionDepth == 0) backup = snapshot()
        transactionDepth += 1
        return@withLock try {
            // Runs only after the block returned; the backup is dropped only when the outermost
            // level finishes.
            block().also {
                transactionDepth -= 1
                if (transactionDepth == 0) backup = null
            }
        } catch (error: Throwable) {
            transactionDepth -= 1
            if (transactionDepth == 0) {
                // Rolls every map and counter back to the start of the outermost transaction, then
                // the original error is rethrown unchanged.
                backup?.let(::restore)
                backup = null
            }
            throw error
        }
    }

    override fun slot(logicalChannel: Int): Slot? = locked { slotsMap[logicalChannel] }

    /**
     * The map iterates in insertion order, so the result is sorted explicitly by channel.
     */
    override fun slots(): List<Slot> = locked { slotsMap.values.sortedBy { it.logicalChannel } }

    override fun putSlot(slot: Slot) = lockedUnit { slotsMap[slot.logicalChannel] = slot }

    override fun deleteSlot(logicalChannel: Int) = lockedUnit { slotsMap.remove(logicalChannel) }

    /**
     * A repeated non-null idemKey returns the stored log and ignores the new content, using no id.
     * For example, a second append with the same key gets the first logId, and nextStockLogId
     * stays unchanged. Logs without a key are always inserted.
     */
    override fun appendStockLog(log: SlotStockLog): SlotStockLog = locked {
        val key = log.idemKey
        if (key != null) stockLogKeys[key]?.let { return@locked stockLogsMap.getValue(it) }
        // Any logId on the incoming log is replaced by the next counter value.
        val inserted = log.copy(logId = nextStockLogId++)
        stockLogsMap[inserted.logId] = inserted
        if (key != null) stockLogKeys[key] = inserted.logId
        inserted
    }

    override fun stockLogs(logicalChannel: Int): List<SlotStockLog> = locked {
        stockLogsMap.values.filter { it.logicalChannel == logicalChannel }.sortedBy { it.logId }
    }

    override fun stockLogByKey(idemKey: String): SlotStockLog? = locked {
        stockLogKeys[idemKey]?.let(stockLogsMap::get)
    }

    override fun appendSlotStatusLog(log: SlotStatusLog): SlotStatusLog = locked {
        val inserted = log.copy(logId = nextStatusLogId++)
        statusLogsMap[inserted.logId] = inserted
        inserted
    }

    override fun slotStatusLogs(logicalChannel: Int): List<SlotStatusLog> = locked {
        statusLogsMap.values.filter { it.logicalChannel == logicalChannel }.sortedBy { it.logId }
    }

    override fun account(accountId: Long): Account? = locked { accountsMap[accountId] }

    override fun accounts(): List<Account> = locked { accountsMap.values.toList() }

    /**
     * The caller's accountId is ignored; the next counter value is assigned instead.
     */
    override fun insertAccount(account: Account): Account = locked {
        val inserted = account.copy(accountId = nextAccountId++)
        accountsMap[inserted.accountId] = inserted
        inserted
    }

    override fun putAccount(account: Account) = lockedUnit {
        // A non-positive id is rejected with IllegalArgumentException; otherwise the entry at that
        // id is replaced or created.
        require(account.accountId > 0) { "更新账户必须带 accountId" }
        accountsMap[account.accountId] = account
    }

    override fun cardByHash(cardNoHash: String): Card? = locked { cardsByHash[cardNoHash] }

    override fun cards(): List<Card> = locked { cardsByHash.values.sortedBy { it.cardId } }

    override fun insertCard(card: Card): Card = locked {
        // The duplicate hash is rejected before nextCardId is incremented, so a failed insert
        // consumes no id.
        require(cardsByHash[card.cardNoHash] == null) { "卡号哈希重复" }
        val inserted = card.copy(cardId = nextCardId++)
        cardsByHash[inserted.cardNoHash] = inserted
        inserted
    }

    override fun putCard(card: Card) = lockedUnit {
        require(card.cardId > 0) { "更新卡必须带 cardId" }
        cardsByHash[card.cardNoHash] = card
    }

    override fun appendLedger(entry: LedgerEntry): LedgerEntry = locked {
        // Unlike stock logs, every ledger entry is indexed by its idemKey. A repeated key returns
        // the earlier entry unchanged.
        ledgerKeys[entry.idemKey]?.let { return@locked ledgerMap.getValue(it) }
        val inserted = entry.copy(entryId = nextLedgerId++)
        ledgerMap[inserted.entryId] = inserted
        ledgerKeys[inserted.idemKey] = inserted.entryId
        inserted
    }

    override fun ledger(accountId: Long): List<LedgerEntry> = locked {
        ledgerMap.values.filter { it.accountId == accountId }.sortedBy { it.entryId }
    }

    override fun ledgerByKey(idemKey: String): LedgerEntry? = locked {
        ledgerKeys[idemKey]?.let(ledgerMap::get)
    }

    override fun cardTransaction(orderId: String, kind: TxKind): CardTransaction? = locked {
        // Linear scan that returns the earliest-inserted match for this order and kind.
        cardTxMap.values.firstOrNull { it.orderId == orderId && it.kind == kind }
    }

    override fun putCardTransaction(tx: CardTransaction): CardTransaction = locked {
        // An id of 0 gets a fresh id; any other id overwrites the entry stored under it.
        val withId = if (tx.id == 0L) tx.copy(id = nextCardTxId++) else tx
        cardTxMap[withId.id] = withId
        withId
    }

    override fun order(orderId: String): Order? = locked { ordersMap[orderId] }

    override fun orders(): List<Order> = locked { ordersMap.values.toList() }

    override fun putOrder(order: Order) = lockedUnit { ordersMap[order.id] = order }

    /**
     * Builds new lists holding the current element objects, plus all six counters. The key indexes
     * are not stored, because restore derives them from the logs and ledger entries.
     */
    fun snapshot(): Snapshot = locked {
        Snapshot(
            slots = slotsMap.values.toList(),
            stockLogs = stockLogsMap.values.sortedBy { it.logId },
            statusLogs = statusLogsMap.values.sortedBy { it.logId },
            accounts = accountsMap.values.toList(),
            cards = cardsByHash.values.toList(),
            ledgers = ledgerMap.values.sortedBy { it.entryId },
            cardTransactions = cardTxMap.values.toList(),
            orders = ordersMap.values.toList(),
            counters = longArrayOf(nextStockLogId, nextAccountId, nextCardId, nextLedgerId, nextCardTxId, nextStatusLogId),
        )
    }

    /**
     * Clears and refills every map from the snapshot lists. Each map's iteration order then
     * follows the snapshot list order, for example ascending logId for stock logs.
     */
    fun restore(snapshot: Snapshot) = lockedUnit {
        slotsMap.clear(); slotsMap.putAll(snapshot.slots.associateBy { it.logicalChannel })
        stockLogsMap.clear(); stockLogsMap.putAll(snapshot.stockLogs.associateBy { it.logId })
        // Only stock logs with a non-null idemKey are put back into the key index.
        stockLogKeys.clear(); stockLogKeys.putAll(snapshot.stockLogs.mapNotNull { log -> log.idemKey?.let { it to log.logId } }.toMap())
        statusLogsMap.clear(); statusLogsMap.putAll(snapshot.statusLogs.associateBy { it.logId })
        accountsMap.clear(); accountsMap.putAll(snapshot.accounts.associateBy { it.accountId })
        cardsByHash.clear(); cardsByHash.putAll(snapshot.cards.associateBy { it.cardNoHash })
        ledgerMap.clear(); ledgerMap.putAll(snapshot.ledgers.associateBy { it.entryId })
        ledgerKeys.clear(); ledgerKeys.putAll(snapshot.ledgers.associate { it.idemKey to it.entryId })
        cardTxMap.clear(); cardTxMap.putAll(snapshot.cardTransactions.associateBy { it.id })
        ordersMap.clear(); ordersMap.putAll(snapshot.orders.associateBy { it.id })
        // These indexes must match the order of longArrayOf in snapshot(): stock log, account,
        // card, ledger, card transaction, status log.
        nextStockLogId = snapshot.counters[0]; nextAccountId = snapshot.counters[1]; nextCardId = snapshot.counters[2]
        nextLedgerId = snapshot.counters[3]; nextCardTxId = snapshot.counters[4]; nextStatusLogId = snapshot.counters[5]
    }

    /**
     * lockedUnit exists so Unit-returning overrides can use expression bodies; both helpers are
     * inline, so return@locked in the lambdas exits the enclosing locked block.
     */
    private inline fun <T> locked(block: () -> T): T = lock.withLock(block)
    private inline fun lockedUnit(block: () -> Unit) = lock.withLock(block)

    /** counters 依次为：库存日志、账户、卡、流水、卡交易、状态日志的下一个 id。 */
    data class Snapshot(
        val slots: List<Slot>,
        val stockLogs: List<SlotStockLog>,
        val statusLogs: List<SlotStatusLog>,
        val accounts: List<Account>,
        val cards: List<Card>,
        val ledgers: List<LedgerEntry>,
        val cardTransactions: List<CardTransaction>,
        val orders: List<Order>,
        val counters: LongArray,
    )
}
