/*
 * Drives the admin restock screen under Robolectric for its record jobs: order lists, purging old
 * month files, member detail and edits, USB member sync and backup, and the admin phone. Each test
 * opens a Machine and seeds state through it or straight through VendingRuntime. It then opens the
 * admin activity and presses labelled views by their text. Finally it checks the screen texts, the
 * latest toast, or the runtime's store and config. The private helpers read every text under the
 * activity's root view and type into the field that Machine.field finds.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.OrderState
import com.talvovik.vending.business.order.PurchaseResult
import com.talvovik.vending.core.config.AdminContact
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.host.Machine
import com.talvovik.vending.host.Machine.Companion.field
import com.talvovik.vending.host.Machine.Companion.press
import com.talvovik.vending.host.Machine.Companion.screen
import com.talvovik.vending.host.Machine.Companion.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The admin screen's record jobs: orders, purge, members, USB stick, admin phone. */
@RunWith(RobolectricTestRunner::class)
class AdminRecordsTest {

    /**
     * Turns the screen into plain strings so assertions can match labels and whole list lines.
     */
    private fun RestockActivity.shown() = texts(screen(this))

    private fun RestockActivity.type(text: String) = field(screen(this)).setText(text)

    /** A USB stick, as Android mounts one under /storage. */
    private fun <T> withStick(block: (File) -> T): T {
        // The nanoTime suffix gives each call a fresh directory name, and finally deletes it even
        // when block throws, after its value is returned.
        val stick = File("/storage/VEMTEST-" + System.nanoTime()).apply { mkdirs() }
        try { return block(stick) } finally { stick.deleteRecursively() }
    }

    @Test fun ordersFilteredAndSorted() = Machine().use { m ->
        m.slot(1, 200)
        m.member("60001", 1000)
        val hash = VendingRuntime.hasher.hash("60001")
        val first = (VendingRuntime.engine.purchase(hash, 1) as PurchaseResult.Ok).order
        VendingRuntime.engine.dispense(first.id) { true }
        val second = (VendingRuntime.engine.purchase(hash, 1) as PurchaseResult.Ok).order
        // A dispense callback returning true completes the first sale, while false fails the
        // second, which is then recorded as refunded.
        VendingRuntime.engine.dispense(second.id) { false }
        val admin = m.admin()
        press(admin, "订单")
        press(admin, "已退款")
        // The order list is the one text holding the currency unit; 200 cents shows as 2.00, and
        // the completed order must be absent under the refunded filter.
        val list = admin.shown().first { it.contains(" 元") }
        assertTrue(list.contains("${second.id}  已退款  2.00 元") && !list.contains(first.id))
        press(admin, "异常")
        // No order here is abnormal, so that filter shows its empty-list line.
        assertTrue(admin.shown().contains("（异常：无订单）"))
    }

    @Test fun purgeRemovesOnlyMonthsBeforeTheCutoff() = Machine().use { m ->
        val old = System.currentTimeMillis() - 240L * 24 * 3600 * 1000
        VendingRuntime.store.putOrder(Order("OLD-ORDER", 300, OrderState.COMPLETED, createdAt = old))
        VendingRuntime.store.putOrder(Order("NEW-ORDER", 300, OrderState.COMPLETED, createdAt = System.currentTimeMillis()))
        val admin = m.admin()
        press(admin, "清除半年前订单")
        press(admin, "确认删除")
        // The toast counts month files removed, so exactly one file, the old order's, went.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已清除 1 个月份文件"))
        assertEquals(null, VendingRuntime.order("OLD-ORDER"))
        assertEquals(OrderState.COMPLETED, VendingRuntime.order("NEW-ORDER")!!.state)
    }

    @Test fun memberDetailRechargeAndEdit() = Machine().use { m ->
        m.member("70001", 500)
        VendingRuntime.members.recharge("70001", 100)
        val admin = m.admin()
        press(admin, "会员")
        press(admin, admin.shown().first { it.contains("会员70001") })
        val ledger = admin.shown().first { it.contains("最近资金记录") }
        // Only the relative order of the recharge and adjustment entries is checked, not their
        // amounts.
        assertTrue(ledger.indexOf("充值") < ledger.indexOf("调账"))
        press(admin, "充值…")
        // The amount keypad starts at 0.00 and typing 2 gives 2 yuan, 200 cents; with the opening
        // 500 and the earlier 100 the balance becomes 500 + 100 + 200 = 800.
        press(admin, "0.00"); press(admin, "2"); press(admin, "确定"); press(admin, "充值"); press(admin, "确定")
        assertEquals(800, VendingRuntime.members.memberByCardNo("70001")!!.balanceCents)

        press(admin, "关闭")
        press(admin, "会员")
        press(admin, admin.shown().first { it.contains("会员70001") })
        press(admin, "改名/状态…")
        admin.type("王五")
        // The new name, frozen status, save and confirm all happen before the member is read back
        // by card number.
        press(admin, "冻结"); press(admin, "保存"); press(admin, "确定")
        val member = VendingRuntime.members.memberByCardNo("70001")!!
        assertEquals("王五" to CardStatus.FROZEN, member.name to member.status)
    }

    @Test fun memberSyncWithAUsbStick() = Machine().use { m ->
        withStick { stick ->
            val admin = m.admin()
            press(admin, "会员同步")
            press(admin, "生成会员模板")
            val csv = File(stick, "vem_member/members.csv")
            assertTrue(csv.readText().contains("card_no,name,balance_cents,status"))
            // The second data row has an empty card number, so the import counts one row, one new
            // member and one skipped row.
            csv.writeText("card_no,name,balance_cents,status\n80001,赵六,1200,ACTIVE\n,无卡号,1,ACTIVE\n")
            press(admin, "导入会员（members.csv）")
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("会员推送完成：共 1 行，新增 1，更新 0，未变化 0；跳过 1 行"))
            press(admin, "导出掩码清单")
            val view = File(stick, "vem_member/members_view.csv").readText()
            assertTrue(view.contains("赵六,1200,ACTIVE"))
            // The masked export keeps name, balance and status but must not carry the raw card
            // number.
            assertFalse(view.contains("80001"))
        }
    }

    @Test fun usbBackupOfOrdersMembersAndSlots() = Machine().use { m ->
        m.slot(1, 200)
        withStick { stick ->
            val admin = m.admin()
            press(admin, "U盘备份")
            press(admin, "推送")
            // Three items go to the stick; slot 1 seeded above must appear in slots.csv.
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已推送 3 项到 U 盘"))
            assertTrue(File(stick, "vem_backup/slots.csv").readText().contains("1"))
            assertTrue(File(stick, "vem_backup/members.csv").isFile)
        }
    }

    @Test fun adminPhoneIsCheckedThenSaved() = Machine().use { m ->
        val admin = m.admin()
        press(admin, "管理员电话")
        admin.type("12345")
        press(admin, "保存")
        // Five digits fail the 11-digit check, so only the toast is asserted.
        assertEquals("手机号格式不正确，请填写 11 位手机号（如 138 0000 0000）", ShadowToast.getTextOfLatestToast())
        press(admin, "管理员电话")
        admin.type("139 1234 5678")
        press(admin, "保存")
        // The spaced number is stored with its spaces removed.
        assertEquals("13912345678", AdminContact.configured())
    }
}
