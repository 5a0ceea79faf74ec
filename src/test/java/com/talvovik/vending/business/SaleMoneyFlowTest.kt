/*
 * Runs the business services together on the SQLite store and month files. It covers purchase,
 * dispense success, failure and cancellation, refusals, recharge and member edits, cold-start
 * recovery and cabinet remap. Each test seeds slot 1 at 350 cents with 5 of 5 stock, plus member
 * 10001, then buys through the engine with that card's hash. A purchase lowers available money by
 * the price and reserves one unit. Dispensing then either lowers balance and stock or restores
 * both, and accounts.verify is expected true afterwards.
 */
package com.talvovik.vending.business

import com.talvovik.vending.business.account.AccountService
import com.talvovik.vending.business.account.CardHasher
import com.talvovik.vending.business.account.CardService
import com.talvovik.vending.business.account.MoneyResult
import com.talvovik.vending.business.inventory.CabinetRemapService
import com.talvovik.vending.business.inventory.InventoryService
import com.talvovik.vending.business.inventory.MaintenanceService
import com.talvovik.vending.business.member.MemberResult
import com.talvovik.vending.business.member.MemberService
import com.talvovik.vending.business.model.CabinetLayout
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.order.OrderRecoveryService
import com.talvovik.vending.business.order.PurchaseResult
import com.talvovik.vending.business.order.RejectReason
import com.talvovik.vending.business.order.VendingEngine
import com.talvovik.vending.core.config.DeviceSecret
import com.talvovik.vending.data.OrderMonthFiles
import com.talvovik.vending.data.SqliteVendingStore
import com.talvovik.vending.data.VendingDb
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The business layer on the real SQLite store and month files, joined as VendingRuntime joins them. */
@RunWith(RobolectricTestRunner::class)
class SaleMoneyFlowTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * Orders are kept as month files under filesDir/orders beside the database.
     */
    private val store = SqliteVendingStore(VendingDb(context), OrderMonthFiles(File(context.filesDir, "orders")))
    /**
     * The hasher is keyed by the device secret, and purchases look cards up by this hash.
     */
    private val hasher = CardHasher(DeviceSecret.load(context))
    private val accounts = AccountService(store)
    private val cards = CardService(store, hasher, accounts)
    private val inventory = InventoryService(store)
    private val engine = VendingEngine(store, inventory, accounts)
    private val members = MemberService(store, hasher, accounts, cards)
    private val maintenance = MaintenanceService(store, inventory)

    /**
     * Returns the new member's account id so tests can read its balance and available amount.
     */
    private fun seed(balanceCents: Long = 1000): Long {
        maintenance.createSlot(1, priceCents = 350, capacity = 5, stock = 5)
        return (members.addMember("10001", "张三", balanceCents) as MemberResult.Ok).member.account.accountId
    }

    /**
     * The cast throws if the purchase is rejected, so buy only suits funded cards.
     */
    private fun buy(): String = (engine.purchase(hasher.hash("10001"), 1) as PurchaseResult.Ok).order.id

    @Test fun completedDispenseCapturesTheHoldAndConsumesTheReservation() {
        val accountId = seed()
        val orderId = buy()
        assertEquals(OrderState.DISPENSING, store.order(orderId)!!.state)
        // 1000 - 350 = 650 is available while the sale is dispensing, and one unit is reserved.
        assertEquals(650, store.account(accountId)!!.availableCents)
        assertEquals(1, store.slot(1)!!.reserved)

        val result = engine.dispense(orderId) { true } as PurchaseResult.Ok
        assertEquals(OrderState.COMPLETED, result.order.state)
        assertEquals(650, store.account(accountId)!!.balanceCents)
        // Capture brings the balance to 650 and stock from 5 to 4, with no reservation left.
        assertEquals(4 to 0, store.slot(1)!!.let { it.stock to it.reserved })
        assertTrue(accounts.verify(accountId))
    }

    @Test fun failedDispenseVoidsTheHoldAndReleasesTheReservation() {
        val accountId = seed()
        val orderId = buy()
        val result = engine.dispense(orderId) { false } as PurchaseResult.Ok
        assertEquals(OrderState.REFUNDED, result.order.state)
        assertEquals(1000L to 1000L, store.account(accountId)!!.let { it.balanceCents to it.availableCents })
        assertEquals(5 to 0, store.slot(1)!!.let { it.stock to it.reserved })
        assertEquals(OrderState.REFUNDED, store.order(orderId)!!.state)
    }

    @Test fun anOrderCancelledDuringTheDispenseIsNotSettledAgain() {
        val accountId = seed()
        val orderId = buy()
        // Cancelling inside the callback makes settlement reject with INVALID_STATE even though
        // the callback returns true; money and stock stay as before the sale.
        val result = engine.dispense(orderId) { engine.cancel(it.id); true } as PurchaseResult.Rejected
        assertEquals(RejectReason.INVALID_STATE, result.reason)
        assertEquals(OrderState.CANCELLED, store.order(orderId)!!.state)
        assertEquals(1000L to 1000L, store.account(accountId)!!.let { it.balanceCents to it.availableCents })
        assertEquals(5 to 0, store.slot(1)!!.let { it.stock to it.reserved })
    }

    @Test fun anOpeningBalanceIsInTheLedger() {
        assertTrue(accounts.verify(accounts.createAccount(500).accountId))
    }

    @Test fun unknownCardAndTooLittleBalanceAreRefusedWithoutAnOrder() {
        // A balance of 200 is below the 350 price, so the sale is refused with no reservation or
        // order left.
        seed(balanceCents = 200)
        val unknown = engine.purchase(hasher.hash("99999"), 1) as PurchaseResult.Rejected
        assertEquals(RejectReason.CARD_NOT_FOUND, unknown.reason)
        val poor = engine.purchase(hasher.hash("10001"), 1) as PurchaseResult.Rejected
        assertEquals(RejectReason.INSUFFICIENT_BALANCE, poor.reason)
        assertEquals(0, store.slot(1)!!.reserved)
        assertTrue(store.orders().isEmpty())
    }

    @Test fun rechargeByCardNumberAndEditsFindTheSameCard() {
        val accountId = seed()
        // The spaced card number still finds the card: 1000 + 500 = 1500, while an unknown number
        // is rejected.
        assertTrue(members.recharge(" 10001 ", 500) is MoneyResult.Ok)
        assertEquals(1500, store.account(accountId)!!.balanceCents)
        assertTrue(members.recharge("424242", 500) is MoneyResult.Rejected)

        // Editing by card number keeps the same account and card, so no second card appears.
        val edited = members.updateMemberByCardNo(" 10001 ", "李四", CardStatus.FROZEN) as MemberResult.Ok
        assertEquals(accountId, edited.member.account.accountId)
        assertEquals(1, store.cards().size)
        assertEquals("李四", store.cards().single().memberName)
    }

    @Test fun coldStartMovesSalesInFlightToManualReview() {
        seed()
        val orderId = buy()
        // An order still dispensing at cold start is moved to manual review.
        val outcome = OrderRecoveryService(store).recoverOnColdStart()
        assertEquals(listOf(orderId), outcome.reviewed.map { it.id })
        assertEquals(OrderState.MANUAL_REVIEW, store.order(orderId)!!.state)
    }

    @Test fun cabinetRemapCreatesFullSlotsDisablesSurplusAndRestoresThem() {
        seed()
        val remap = CabinetRemapService(store)
        // Layout 1×1×3 means three slots; with slot 1 present, slots 2 and 3 are created full at
        // stock 5 and unpriced.
        val grow = CabinetLayout(1, 1, 3)
        assertEquals(listOf(2, 3), remap.preview(grow, emptySet()).toCreate)
        remap.apply(grow, emptySet())
        assertEquals(5 to false, store.slot(3)!!.let { it.stock to it.priced })

        // Shrinking to one slot disables 2 and 3 as UNAVAILABLE, and passing that set back when
        // growing restores both.
        val shrunk = remap.apply(CabinetLayout(1, 1, 1), emptySet())
        assertEquals(setOf(2, 3), shrunk.autoDisabled)
        assertEquals(SlotStatus.UNAVAILABLE, store.slot(3)!!.status)
        val back = remap.apply(grow, shrunk.autoDisabled)
        assertEquals(2, back.restored)
        assertTrue(store.slot(3)!!.status.let { it != SlotStatus.UNAVAILABLE })
    }
}
