/*
 * Drives the debug activity, reached by clicking the admin screen's debug tab, against simulated
 * serial boards. open builds DebugActivity from the intent the admin activity started, since
 * Robolectric records started activities instead of launching them. choose scans serial ports and
 * picks the list line for a given port path. Tests cover port listing, a session that reads,
 * starts a channel and closes, and a station scan and change. They also cover saving the machine
 * config so slots come from boards, and the register policy refusing a write. The status text view
 * is read as a log.
 */
package com.talvovik.vending.admin

import android.view.View
import com.talvovik.vending.R
import com.talvovik.vending.StandbyActivity
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.host.Machine
import com.talvovik.vending.host.Machine.Companion.press
import com.talvovik.vending.host.Machine.Companion.screen
import com.talvovik.vending.host.Machine.Companion.settle
import com.talvovik.vending.host.Machine.Companion.texts
import com.talvovik.vending.host.SimulatedBoard
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The pro debug screen, opened from the admin screen's tab, against the simulated boards. */
@RunWith(RobolectricTestRunner::class)
class DebugScreenTest {

    private fun open(m: Machine): DebugActivity {
        val admin = m.admin()
        admin.findViewById<View>(R.id.tabDebug).performClick()
        return Robolectric.buildActivity(DebugActivity::class.java, shadowOf(admin).nextStartedActivity).setup().get()
    }

    private fun DebugActivity.log() = findViewById<android.widget.TextView>(R.id.tvStatus).text.toString()

    private fun DebugActivity.choose(port: String) {
        press(this, "扫描串口", 800)
        press(this, texts(screen(this)).first { it.startsWith("$port · ") })
    }

    @Test fun portsAreListedWithTheirStatus() = Machine().use { m ->
        Machine.plugUsbSerialAdapter(m.app)
        val debug = open(m)
        press(debug, "扫描串口", 800)
        assertTrue(texts(screen(debug)).contains("CH340/CH341 · 1A86:7523 · 端口1 · /dev/bus/usb/001/002"))
        assertTrue(texts(screen(debug)).any { it.startsWith("/dev/ttyS3 · ") })
        assertTrue(texts(screen(debug)).any { it.startsWith("/dev/ttyS3 · 符号链接 -> /dev/pts/") })
    }

    @Test fun aSessionReadsAndStartsAChannelAndCloses() = Machine().use { m ->
        SimulatedBoard("--link", "/dev/ttyS4").use {
            val debug = open(m)
            debug.choose("/dev/ttyS4")
            press(debug, "打开", 800)
            assertTrue(debug.log().contains("已连接 /dev/ttyS4"))
            press(debug, "读取", 800)
            assertTrue(debug.log().contains("读通 1：空闲"))
            press(debug, "启动", 2000)
            assertTrue(debug.log().contains("启动完成："))
            // With heartbeat off, start is pressed twice; the first heartbeat line in the log must
            // read RUNNING.
            press(debug, "心跳：关", 300)
            press(debug, "启动", 50)
            press(debug, "启动", 2500)
            assertTrue(debug.log().lines().first { it.startsWith("心跳 ") }.startsWith("心跳 RUNNING"))
            press(debug, "启动", 50)
            // A start left running when close is pressed is reported unfinished because the port
            // closed before an end status.
            press(debug, "关闭", 500)
            assertTrue(debug.log().contains("已断开：手动关闭"))
            assertTrue(debug.log().contains("启动未完成：串口已关闭，未收到结束状态"))
        }
    }

    @Test fun aStationScanFindsTheBoardAndAChangeMovesIt() = Machine().use { m ->
        SimulatedBoard("--link", "/dev/ttyS4").use {
            val debug = open(m)
            debug.choose("/dev/ttyS4")
            press(debug, "打开", 800)
            press(debug, "扫描站号", 2000)
            assertTrue(debug.log().contains("扫描完成：站号 1(0x01)"))
            press(debug, "改站号")
            // Changing the station proposes a write to 0xC7 for station 2; sending it must log the
            // board at station 2.
            assertTrue(texts(screen(debug)).any { it.startsWith("写入 0xC7=0xA2（站号 2）") })
            press(debug, "下发", 2000)
            assertTrue(debug.log().contains("已改为 2 号站"))
        }
    }

    @Test fun aSavedConfigReopensTheHardwareAndSlotsComeFromBoards() = Machine().use { m ->
        val debug = open(m)
        debug.choose("/dev/ttyS3")
        press(debug, "保存整机配置", 1500)
        // Saving reopens the hardware on ttyS3 with board 1 online, and the stored config holds
        // exactly one board on that bus.
        assertTrue(debug.log().contains("已保存整机配置 · /dev/ttyS3 已打开 · 在线板 [1] · 失败板 []"))
        assertEquals("/dev/ttyS3", BoardConfigStore(m.app).load()!!.boards.single().busKey)
        press(debug, "按板建货道", 1000)
        // Building slots by board creates one slot per detected channel, 60 in all.
        assertTrue(debug.log().contains("按板建货道：新建 60 个"))
        assertEquals(60, VendingRuntime.store.slots().size)

        val sale = Robolectric.buildActivity(StandbyActivity::class.java).setup().get()
        settle(800)
        // After the save, a new sale screen reports the device ready.
        assertEquals("设备就绪", sale.findViewById<android.widget.TextView>(R.id.tvHardware).text.toString())
    }

    @Test fun registersAreReadAndAReleaseBuildRefusesUnconfirmedWrites() = Machine("--temp", "7").use { m ->
        val debug = open(m)
        press(debug, "读", 800)
        assertTrue(debug.log().contains("读 0x0073：7"))
        (Machine.find(screen(debug), "0x73") as android.widget.EditText).setText("0x10")
        press(debug, "写", 300)
        assertTrue(debug.log().startsWith("拒绝写 0x0010：货道寄存器由出货流程独占，禁止在此写入"))
    }
}
