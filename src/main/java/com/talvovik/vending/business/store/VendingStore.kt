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

/**
 * Persistence boundary for the business layer.
 *
 * [transaction] groups the writes performed inside [block].
 */
interface VendingStore {

    /**
     * Returns whatever block returns. Writes that have to be seen together belong inside a single
     * call.
     */
    fun <T> transaction(block: () -> T): T

    fun slots(): List<Slot>

    /** The slot bound to [logicalChannel], or null if there is none. */
    fun slot(logicalChannel: Int): Slot?

    fun putSlot(slot: Slot)

    /** Removes the slot bound to [logicalChannel]; its logs stay. */
    fun deleteSlot(logicalChannel: Int)

    fun accounts(): List<Account>

    fun account(accountId: Long): Account?

    fun putAccount(account: Account)

    fun insertAccount(account: Account): Account

    fun cards(): List<Card>

    /**
     * Lookup is by the card-number hash, so a raw card number has to be hashed before calling.
     * Returns null when no card matches.
     */
    fun cardByHash(cardNoHash: String): Card?

    fun putCard(card: Card)

    fun insertCard(card: Card): Card

    fun orders(): List<Order>

    fun order(orderId: String): Order?

    fun putOrder(order: Order)

    /** The card transaction of the given [kind] for [orderId], or null if there is none. */
    fun cardTransaction(orderId: String, kind: TxKind): CardTransaction?

    fun putCardTransaction(tx: CardTransaction): CardTransaction

    fun appendLedger(entry: LedgerEntry): LedgerEntry

    fun ledger(accountId: Long): List<LedgerEntry>

    /**
     * Returns null when no entry was stored under idemKey, so a caller can check the key before
     * appending.
     */
    fun ledgerByKey(idemKey: String): LedgerEntry?

    fun appendStockLog(log: SlotStockLog): SlotStockLog

    fun stockLogs(logicalChannel: Int): List<SlotStockLog>

    /**
     * Returns null when no log was stored under idemKey, so a caller can check the key before
     * appending.
     */
    fun stockLogByKey(idemKey: String): SlotStockLog?

    fun appendSlotStatusLog(log: SlotStatusLog): SlotStatusLog

    fun slotStatusLogs(logicalChannel: Int): List<SlotStatusLog>
}
