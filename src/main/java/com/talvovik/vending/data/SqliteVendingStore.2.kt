package com.talvovik.vending.data

import android.content.ContentValues
import android.database.Cursor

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

// ============ Cursor 行映射（列名 -> Kotlin） ============

private fun Cursor.str(name: String): String = getString(getColumnIndexOrThrow(name))
/**
 * Checks isNull before reading, so an SQL NULL becomes Kotlin null rather than whatever the typed
 * getter returns for a NULL cell.
 */
private fun Cursor.strOrNull(name: String): String? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getString(i)
}
/**
 * getColumnIndexOrThrow makes every helper fail with IllegalArgumentException when the query did
 * not select the named column.
 */
private fun Cursor.long_(name: String): Long = getLong(getColumnIndexOrThrow(name))
private fun Cursor.longOrNull(name: String): Long? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getLong(i)
}
private fun Cursor.int_(name: String): Int = getInt(getColumnIndexOrThrow(name))
private fun Cursor.intOrNull(name: String): Int? {
    val i = getColumnIndexOrThrow(name); return if (isNull(i)) null else getInt(i)
}

/**
 * Reads the row the cursor is on; none of these mappers move the cursor. Enum columns go through
 * valueOf, which throws IllegalArgumentException for any stored text that is not a current
 * constant name, so renaming a constant breaks reading existing rows.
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
 * Unlike the other writers, this one includes the key column, logical_channel. Version and
 * updated_at are written exactly as held, so any bump must happen before this call.
 */
private fun Slot.toValues(): ContentValues = ContentValues().apply {
    put("logical_channel", logicalChannel); put("price_cents", priceCents)
    put("capacity", capacity); put("stock", stock)
    put("reserved", reserved); put("low_threshold", lowThreshold)
    put("delivery_mode", deliveryMode.name); put("units_per_cycle", unitsPerCycle)
    put("status", status.name); put("version", version); put("updated_at", updatedAt)
}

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
 * log_id is not written. Null capacity, order, batch and reason fields are put as null, which
 * stores SQL NULL.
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

private fun SlotStatusLog.toValues(): ContentValues = ContentValues().apply {
    put("logical_channel", logicalChannel); put("from_status", fromStatus.name)
    put("to_status", toStatus.name); put("reason", reason)
    put("operator", operator); put("created_at", createdAt)
}

/**
 * A NULL today_date reads back as an empty string, so callers never see null for it.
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
 * account_id is not written; the key is never set from this object.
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
 * A NULL member_name becomes an empty string, while a NULL batch_id stays null.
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

private fun Card.toValues(): ContentValues = ContentValues().apply {
    put("card_no_hash", cardNoHash); put("card_no_mask", cardNoMask); put("status", status.name)
    put("account_id", accountId); put("batch_id", batchId); put("member_name", memberName)
    put("created_at", createdAt); put("updated_at", updatedAt)
}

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
 * entry_id is not written. A null entry_ref is stored as NULL, not 0, so it stays distinct from a
 * real reference.
 */
private fun LedgerEntry.toValues(): ContentValues = ContentValues().apply {
    put("account_id", accountId); put("kind", kind.name); put("direction", direction.name)
    put("amount_cents", amountCents); put("balance_after", balanceAfter)
    put("available_after", availableAfter); put("order_id", orderId); put("entry_ref", entryRef)
    put("idem_key", idemKey); put("operator", operator); put("created_at", createdAt)
}

/**
 * order_id and idem_key are read with str, so rows are expected to hold text there. card_id,
 * account_id and entry_id may be NULL.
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

private fun CardTransaction.toValues(): ContentValues = ContentValues().apply {
    put("order_id", orderId); put("card_id", cardId); put("account_id", accountId)
    put("amount_cents", amountCents); put("kind", kind.name); put("state", state.name)
    put("idem_key", idemKey); put("fail_reason", failReason); put("entry_id", entryId)
    put("created_at", createdAt)
}

/**
 * Maps header columns only; an order's lines come from their own rows through toOrderLine. The id
 * is read as text.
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
 * Maps one line row; the owning order's id is not read here.
 */
internal fun Cursor.toOrderLine() =
    OrderLine(logicalChannel = int_("logical_channel"), priceCents = long_("price_cents"), qty = int_("qty"))
