/*
 * Drives the standby screen under Robolectric against a Machine whose slots, members and board
 * each test sets up, and asserts the texts, toasts, overlay states and started activities produced
 * by the app's real store and runtime. standby builds the activity through its lifecycle, and text
 * and shown read what it displays. Each test opens its Machine with use, so it is closed even when
 * an assertion fails, and tests that begin a sale on SaleGate end it in finally.
 */
package com.talvovik.vending.sale

import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.talvovik.vending.R
import com.talvovik.vending.SaleResultActivity
import com.talvovik.vending.StandbyActivity
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.core.config.AppConfig
import com.talvovik.vending.core.config.CabinetConfig
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.host.Machine
import com.talvovik.vending.host.Machine.Companion.settle
import com.talvovik.vending.host.Machine.Companion.swipe
import com.talvovik.vending.host.Machine.Companion.tap
import com.talvovik.vending.host.Machine.Companion.texts
import com.talvovik.vending.service.VendingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The sale screen as the app joins it: real store and runtime, the simulated board. */
@RunWith(RobolectricTestRunner::class)
class SaleScreenTest {

    /**
     * Runs create, start and resume, then calls settle before handing the activity back.
     */
    private fun standby() = Robolectric.buildActivity(StandbyActivity::class.java).setup().get().also { settle() }

    private fun StandbyActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every text under the window's decor view, so assertions check what the whole screen shows.
     */
    private fun StandbyActivity.shown() = texts(window.decorView)

    @Test fun standbyShowsCabinetOneProductsDeviceTemperatureAndVersion() = Machine("--temp", "4").use { m ->
        m.slot(3, 250)
        // Given price 0, slot 12 must not be listed, while slot 3 at 250 shows as ¥2.50 with 5 in
        // stock.
        m.slot(12, 0)
        val screen = standby()
        settle(2500)
        assertTrue(screen.shown().containsAll(listOf("货道 3", "¥2.50", "余 5 件")))
        assertFalse(screen.shown().contains("货道 12"))
        assertEquals("设备就绪", screen.text(R.id.tvHardware))
        assertEquals("柜内 4°C", screen.text(R.id.tvTemperature))
        assertEquals("版本 1.8.12 · 2026-11-15 12:57:45", screen.text(R.id.tvVersion))
    }

    @Test fun cabinetTabsAndSwipeSwitchPages() = Machine().use { m ->
        AppConfig.init(m.app)
        // With this cabinet setting slot 7 shows only on the second tab, and switching to it hides
        // slot 1.
        CabinetConfig.save(2, 1, 5)
        m.slot(1, 100)
        m.slot(7, 200)
        val screen = standby()
        assertTrue(screen.shown().containsAll(listOf("一号柜", "二号柜", "货道 1")))
        tap(screen.window.decorView, "二号柜")
        assertTrue(screen.shown().contains("货道 7"))
        assertFalse(screen.shown().contains("货道 1"))
    }

    @Test fun aCardPurchaseDispensesAndShowsTheResult() = Machine().use { m ->
        m.slot(2, 300)
        m.member("20001", 1000)
        val screen = standby()
        tap(screen.window.decorView, "货道 2")
        settle()
        // Tapping a slot opens the card reading overlay before any card is swiped.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.readingOverlay).visibility)
        swipe(screen, "20001")
        settle(2500)

        val started = shadowOf(m.app).nextStartedActivity
        assertEquals(SaleResultActivity::class.java.name, started.component!!.className)
        val result = Robolectric.buildActivity(SaleResultActivity::class.java, started).setup().get()
        assertTrue(texts(result.window.decorView).containsAll(listOf("购买成功", "货道 2", "¥3.00")))
        // Price 300 takes the balance from 1000 to 700 and the slot's stock from 5 to 4.
        assertEquals(4, VendingRuntime.store.slot(2)!!.stock)
        assertEquals(700, VendingRuntime.members.memberByCardNo("20001")!!.balanceCents)
        tap(result.window.decorView, "返回")
        assertTrue(result.isFinishing)
    }

    @Test fun refusalsOfTheProductOrTheDevice() {
        // Without the board the hardware line reads as a fault and tapping a slot only toasts.
        Machine(withBoard = false).use { m ->
            m.slot(4, 300)
            val screen = standby()
            assertEquals("设备故障", screen.text(R.id.tvHardware))
            tap(screen.window.decorView, "货道 4")
            assertEquals("出货设备暂不可用，请联系管理员", ShadowToast.getTextOfLatestToast())
        }
        Machine().use { m ->
            m.slot(4, 300)
            m.slot(5, 300)
            m.member("20001", 1000)
            val screen = standby()
            // Set after the screen is shown, a price of 0 is refused at the tap itself.
            VendingRuntime.slotMaintenance.setPrice(4, 0)
            tap(screen.window.decorView, "货道 4")
            assertEquals("该商品暂不可购买，请选择其它商品", ShadowToast.getTextOfLatestToast())

            // A fault passes the tap; the refusal comes after the card, as a failed result
            // carrying the slot's message.
            VendingRuntime.slotMaintenance.markFault(5, "卡货")
            tap(screen.window.decorView, "货道 5")
            settle()
            swipe(screen, "20001")
            settle()
            val started = shadowOf(m.app).nextStartedActivity
            // Defaults to true, so a missing extra fails as a success would.
            assertFalse(started.getBooleanExtra("success", true))
            assertEquals("货道 5 当前不可售", started.getStringExtra("message"))
        }
    }

    @Test fun readTimeoutCancelAndRefusedCards() = Machine().use { m ->
        m.slot(6, 300)
        m.member("30001", 100)
        val screen = standby()
        val overlay = screen.findViewById<View>(R.id.readingOverlay)
        tap(screen.window.decorView, "货道 6")
        settle()
        // Idles 31 seconds with the overlay up, past the reading timeout the toast reports.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("读卡超时，已返回", ShadowToast.getTextOfLatestToast())

        tap(screen.window.decorView, "货道 6")
        settle()
        screen.onBackPressed()
        tap(screen.window.decorView, "取消")
        assertEquals(View.GONE, overlay.visibility)

        // An unknown card, then a balance of 100 against price 300; the message shows cents as
        // yuan, 1.00 and 3.00.
        for ((card, message) in listOf("99999" to "卡未开通，请到后台发卡", "30001" to "余额不足：可用 1.00 元，本单 3.00 元")) {
            tap(screen.window.decorView, "货道 6")
            settle()
            swipe(screen, card)
            settle()
            val started = shadowOf(m.app).nextStartedActivity
            assertEquals(message, started.getStringExtra("message"))
        }
        // No refused or cancelled attempt took stock, so all 5 remain available.
        assertEquals(5, VendingRuntime.store.slot(6)!!.available)
    }

    @Test fun aSaleInFlightRestoresTheProcessingOverlay() = Machine().use { m ->
        m.slot(8, 300)
        // Begun before the screen exists, so the screen must restore the processing overlay with
        // that slot and card number.
        assertTrue(SaleGate.begin(8, 300, "40001"))
        try {
            val screen = standby()
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.readingOverlay).visibility)
            assertTrue(screen.shown().containsAll(listOf("上一笔交易处理中，请稍候…", "货道 8", "卡号：40001")))
        } finally {
            SaleGate.end()
        }
    }

    @Test fun kioskSwallowsBackAndLocksTheTaskWhenDeviceOwner() = Machine().use { m ->
        val dpm = m.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // As device owner, back does not finish the screen, yet lock task starts only once
        // KIOSK_LOCK_TASK is set, seen on a newly built screen.
        shadowOf(dpm).setDeviceOwner(ComponentName(m.app, StandbyActivity::class.java))
        val screen = standby()
        screen.onBackPressed()
        assertFalse(screen.isFinishing)
        val am = m.app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.lockTaskModeState)

        m.app.getSharedPreferences("vem_config", Context.MODE_PRIVATE).edit().putBoolean("KIOSK_LOCK_TASK", true).apply()
        val locked = standby()
        assertTrue(shadowOf(locked).isLockTask)
    }

    @Test fun theServiceRunsInTheForegroundAndRecoversSalesInFlight() = Machine().use { m ->
        m.slot(9, 300)
        m.member("50001", 1000)
        val hash = VendingRuntime.hasher.hash("50001")
        // Buys through the engine directly, leaving the order in flight; creating the service then
        // moves it to MANUAL_REVIEW and posts the foreground notification.
        val order = (VendingRuntime.engine.purchase(hash, 9) as com.talvovik.vending.business.order.PurchaseResult.Ok).order
        val service = Robolectric.buildService(VendingService::class.java).create().get()
        settle()
        assertEquals("售货机运行中", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        assertEquals(OrderState.MANUAL_REVIEW, VendingRuntime.order(order.id)!!.state)
    }

    @Test fun adminPhoneIsShownAndDialsOnTap() = Machine().use { m ->
        AppConfig.init(m.app)
        // The +86 prefix and separators go: shown grouped as 138 0000 0000, dialled as
        // tel:13800000000.
        AppConfig.setString(AppConfig.Key.ADMIN_PHONE, "+86 138-0000-0000")
        val screen = standby()
        assertEquals("管理员电话：138 0000 0000", screen.text(R.id.tvContact))
        screen.findViewById<View>(R.id.tvContact).performClick()
        val dial = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL to "tel:13800000000", dial.action to dial.dataString)
    }
}
