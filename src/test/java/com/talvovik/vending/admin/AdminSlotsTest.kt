/*
 * Exercises the admin slot jobs on the Robolectric admin screen, with the real store and a
 * simulated driver board. It covers the slot grid and status line, the slot editor, creating and
 * deleting slots, the fault test, cabinet layout remap and board detection. Tests seed slots with
 * Machine.slot and press labelled views. They then check screen texts, toasts, or
 * VendingRuntime.store and CabinetConfig. Presses that start board work pass press a larger number
 * before the check.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.core.config.CabinetConfig
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.host.Machine
import com.talvovik.vending.host.Machine.Companion.press
import com.talvovik.vending.host.Machine.Companion.screen
import com.talvovik.vending.host.Machine.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The admin screen's slot jobs, opened from the sale screen, on the real store and the simulated board. */
@RunWith(RobolectricTestRunner::class)
class AdminSlotsTest {

    private fun RestockActivity.shown() = texts(screen(this))

    @Test fun slotGridOfTheCabinetWithStatusLineAndRefresh() = Machine().use { m ->
        m.slot(1, 250)
        // Price 0 and stock 0 show as unpriced and sold out, and capacity 5 shows as 存 0/5.
        m.slot(2, 0, stock = 0)
        val admin = m.admin()
        assertTrue(admin.tvStatus.text.startsWith("货道 2 个 · 订单"))
        assertTrue(admin.shown().containsAll(listOf("货道 1", "2.50 元", "存 5/5", "货道 2", "未定价", "存 0/5", "售罄")))
        // Slot 3 is added behind the open screen and is expected only after refresh.
        m.slot(3, 100)
        press(admin, "刷新")
        assertTrue(admin.shown().contains("货道 3"))
    }

    @Test fun slotEditorKeepsStockWithinCapacityAndSavesToggleAndMoves() = Machine().use { m ->
        m.slot(1, 250)
        m.slot(2, 0)
        val admin = m.admin()
        press(admin, "货道 1")
        press(admin, "＋")                       // stock 5 cannot pass capacity 5
        // Stock and capacity both still read 5, so the plus press changed nothing.
        assertEquals(listOf("5", "5"), admin.shown().filter { it == "5" })
        press(admin, "－")
        press(admin, "5")                        // capacity opens its keypad
        // C clears the capacity keypad before 8, so capacity becomes 8 and 补满 then fills stock up
        // to it, giving the 8/8 checked below.
        press(admin, "C"); press(admin, "8"); press(admin, "确定")
        press(admin, "补满")
        // The price keypad opens on 2.50; C, 4, ., 5 gives 4.5, saved as 450 cents.
        press(admin, "2.50"); press(admin, "C"); press(admin, "4"); press(admin, "."); press(admin, "5"); press(admin, "确定")
        press(admin, "保存")
        assertEquals(Triple(8, 8, 450L), VendingRuntime.store.slot(1)!!.let { Triple(it.stock, it.capacity, it.priceCents) })

        press(admin, "货道 1")
        // Suspending slot 1 sets SUSPENDED; slot 2, still unpriced, must not be sellable.
        press(admin, "下架"); press(admin, "确定")
        assertEquals(SlotStatus.SUSPENDED, VendingRuntime.store.slot(1)!!.status)
        press(admin, "下一个")
        assertTrue(admin.shown().any { it.startsWith("货道 2 · ") })
        assertFalse(VendingRuntime.store.slot(2)!!.sellable)
    }

    @Test fun createAndDeleteSlotsUnderTheRemovalPolicy() = Machine().use { m ->
        val admin = m.admin()
        press(admin, "新建货道")
        press(admin, "新建")
        // A new slot starts full, with stock equal to its capacity of 5.
        assertEquals(5 to 5, VendingRuntime.store.slot(1)!!.let { it.stock to it.capacity })
        press(admin, "货道 1")
        press(admin, "删除")
        // Deletion is refused while stock remains; after saveSlot empties it, a second delete with
        // confirmation removes the slot.
        assertEquals("货道 1 还有 5 件库存，请先在「补货」里把库存清零后再删除", ShadowToast.getTextOfLatestToast())

        VendingRuntime.slotMaintenance.saveSlot(1, 0, 5, 0)
        press(admin, "删除"); press(admin, "确定")
        assertNull(VendingRuntime.store.slot(1))
    }

    /**
     * Machine starts with --fault 2, and only slot 2's test fails: slot 1 returns to normal while
     * slot 2 stays FAULT.
     */
    @Test fun faultTestRestoresOrKeepsTheSlotFaulty() = Machine("--fault", "2").use { m ->
        m.slot(1, 250); m.slot(2, 250)
        VendingRuntime.slotMaintenance.markFault(1, "卡货")
        VendingRuntime.slotMaintenance.markFault(2, "卡货")
        val admin = m.admin()
        press(admin, "货道 1"); press(admin, "出货测试"); press(admin, "确定", 2000)
        assertEquals("出货测试成功，状态已恢复为「正常」", ShadowToast.getTextOfLatestToast())
        press(admin, "下一个"); press(admin, "出货测试"); press(admin, "确定", 2000)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("出货测试失败：驱动板报告故障"))
        assertEquals(SlotStatus.FAULT, VendingRuntime.store.slot(2)!!.status)
    }

    @Test fun cabinetLayoutRemapShowsItsImpactThenApplies() = Machine().use { m ->
        val admin = m.admin()
        press(admin, "柜体布局")
        press(admin, "＋")                       // cabinets 1 → 2
        press(admin, "预览")
        // One plus gives two cabinets of 6 layers by 10, so 2 × 6 × 10 = 120 slots, all new on
        // apply since none existed.
        assertTrue(admin.shown().any { it.startsWith("将改为 2 个柜 · 每柜 6 层 · 每层 10 个 · 共 120 个货道。") })
        press(admin, "应用并重映射")
        assertEquals("布局已应用：新建 120 个 · 停用 0 个 · 恢复 0 个", ShadowToast.getTextOfLatestToast())
        assertEquals(2, CabinetConfig.load().cabinets)
        assertTrue(admin.shown().containsAll(listOf("一号柜", "二号柜")))
    }

    @Test fun boardDetectionFormatsTheDetectedCabinet() = Machine().use { m ->
        m.slot(1, 250)
        val admin = m.admin()
        press(admin, "检测驱动板", 1500)
        assertTrue(admin.shown().contains("1 号柜 · 一号柜：检测到 60 个通道（站号 1）"))
        press(admin, "格式化选中柜")
        press(admin, "确定", 1000)
        // Detection finds 60 channels on station 1; formatting creates the 59 missing beside
        // seeded slot 1, giving 60 slots in the store.
        assertEquals("1 号柜 格式化完成：新建 59 个", ShadowToast.getTextOfLatestToast())
        assertEquals(60, VendingRuntime.store.slots().size)
    }
}
