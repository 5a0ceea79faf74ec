/*
 * Hardware debugging screen that stacks four sections into one scrolling container, each built
 * once in onCreate. A single BoardSession reports SessionEvents through a callback; describe()
 * turns each event into text and report() pushes it onto a log of at most 30 lines, shown newest
 * first. Port scans, config saves, slot bootstrapping and register reads and writes run on
 * VendingRuntime.io and return their text through runOnUiThread or later(). The selected port,
 * board profile and baud rate are activity state that the open button, saveConfig and the session
 * buttons all read. VendingRuntime.init must run before any section touches the runtime, and
 * onDestroy shuts the session down.
 */
package com.talvovik.vending.admin

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.talvovik.vending.BuildConfig
import com.talvovik.vending.R
import com.talvovik.vending.business.inventory.BootstrapPlan
import com.talvovik.vending.business.inventory.BootstrapResult
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.BoardConfigSet
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.hardware.hal.BoardModel
import com.talvovik.vending.hardware.protocol.BoardProfile
import com.talvovik.vending.hardware.protocol.BoardProfiles
import com.talvovik.vending.hardware.protocol.Hex
import com.talvovik.vending.hardware.protocol.hrc.HrcParamWriter
import com.talvovik.vending.hardware.serial.BoardSession
import com.talvovik.vending.hardware.serial.SerialScanner
import com.talvovik.vending.hardware.serial.SerialTarget
import com.talvovik.vending.hardware.serial.SessionEvent

/**
 * 专业调试：串口列表、驱动板会话（测通/读/启动/站号/心跳）、站号扫描与改站、整机板配置与
 * 按板建货道、寄存器读写。只调用这些部件并显示它们的报告。
 */
class DebugActivity : Activity() {

    private lateinit var tvStatus: TextView
    private lateinit var panel: LinearLayout
    private lateinit var session: BoardSession
    /**
     * Newest line at the front; report() trims it to 30 entries.
     */
    private val log = ArrayDeque<String>()

    /**
     * Null until a port button from the latest scan is tapped; opening the session and saving the
     * config both refuse to run without it.
     */
    private var target: SerialTarget? = null
    private var profile: BoardProfile = BoardProfiles.HRC
    /**
     * Reset to the profile's default whenever the profile changes, so it always comes from the
     * current profile's rate list.
     */
    private var baud = BoardProfiles.HRC.defaultBaudRate
    /**
     * Only the UI's copy of the toggle; the session itself is told on every tap of the heartbeat
     * button.
     */
    private var heartbeat = false
    /**
     * Shared full-width layout params for each port button in the scan list.
     */
    private val ports = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called first because every section below reads VendingRuntime state.
        VendingRuntime.init(applicationContext)
        setContentView(R.layout.activity_debug)
        tvStatus = findViewById(R.id.tvStatus)
        panel = findViewById(R.id.container)
        findViewById<View>(R.id.tabRestock).setOnClickListener { finish() }
        // Every session event, whatever its type, becomes one log line through describe().
        session = BoardSession(this) { report(describe(it)) }
        // Heartbeat starts disabled to match the heartbeat flag and the "off" button label.
        session.setHeartbeatEnabled(false)
        buildPortSection()
        buildSessionSection()
        buildConfigSection()
        buildRegisterSection()
    }

    override fun onDestroy() {
        session.shutdown()
        super.onDestroy()
    }

    private fun report(line: String) {
        log.addFirst(line)
        // Drops the oldest lines so no more than 30 remain.
        while (log.size > 30) log.removeLast()
        tvStatus.text = log.joinToString("\n")
    }

    /**
     * For background work: posts to the UI thread and drops the line if the activity has been
     * destroyed by then.
     */
    private fun later(line: String) = runOnUiThread { if (!isDestroyed) report(line) }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply { text = label; setOnClickListener { onClick() } }

    /**
     * Any value is shown through toString; the numeric keyboard is the default, and the register
     * address field replaces it.
     */
    private fun field(hint: String, value: Any) = EditText(this).apply {
        this.hint = hint
        setText(value.toString())
        inputType = InputType.TYPE_CLASS_NUMBER
    }

    /**
     * A value prefixed "0x" (in either case) is parsed as hex, anything else as decimal, and
     * unparsable or empty text becomes 0: "0x73" gives 115, "12" gives 12 and "abc" gives 0.
     */
    private fun EditText.number(): Int = text.toString().trim().let { if (it.startsWith("0x", true)) it.drop(2).toIntOrNull(16) else it.toIntOrNull() } ?: 0

    private fun row(vararg views: View) = LinearLayout(this).apply {
        // A zero width with weight 1 gives every child an equal share of the row.
        views.forEach { addView(it, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
    }

    private fun title(text: String) = TextView(this).apply { this.text = text; textSize = 18f; setPadding(0, 24, 0, 8) }

    // ─── 串口列表 ─────────────────────────────────────────────────────────────

    private fun buildPortSection() {
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(title("串口"))
        panel.addView(button("扫描串口") {
            // The scan runs on the io executor; the list is rebuilt only on the UI thread.
            VendingRuntime.io.execute {
                val found = SerialScanner.scan(this)
                runOnUiThread {
                    // Clears the previous scan's buttons so ports that are gone no longer appear.
                    list.removeAllViews()
                    if (found.isEmpty()) list.addView(TextView(this).apply { text = "未发现串口" })
                    found.forEach { port ->
                        list.addView(button(port.label) { target = port; report("已选串口 ${port.key} · ${port.statusText}") }, ports)
                        list.addView(TextView(this).apply { text = port.detail })
                    }
                    report("扫描到 ${found.size} 个串口")
                }
            }
        })
        panel.addView(list)
    }

    // ─── 驱动板会话与站号 ─────────────────────────────────────────────────────

    private fun buildSessionSection() {
        val channel = field("货道/通道", 1)
        val slave = field("站号", 1)
        val interval = field("心跳间隔 ms", 500)
        val station = field("新站号", 2)
        // Both buttons are created blank because their listeners call showChoice, which needs both
        // to exist; the real listeners are set just below.
        val profileButton = button("") {}
        val baudButton = button("") {}
        fun showChoice() { profileButton.text = profile.displayName; baudButton.text = "$baud bps" }
        profileButton.setOnClickListener {
            // Cycles through all profiles and wraps from the last back to the first; an unknown
            // current profile gives indexOf -1, so (−1 + 1) % size selects the first.
            profile = BoardProfiles.all[(BoardProfiles.all.indexOf(profile) + 1) % BoardProfiles.all.size]
            // Resets the rate so it always belongs to the new profile's supported list.
            baud = profile.defaultBaudRate
            showChoice()
        }
        baudButton.setOnClickListener {
            val rates = profile.supportedBaudRates
            // Advances to the next supported rate with wrap-around: in a three-rate list the third
            // goes back to the first; a rate not in the list gives indexOf -1, so the first rate
            // is chosen.
            baud = rates[(rates.indexOf(baud) + 1) % rates.size]
            showChoice()
        }
        showChoice()
        val heartbeatButton = button("心跳：关") {}
        heartbeatButton.setOnClickListener {
            heartbeat = !heartbeat
            heartbeatButton.text = if (heartbeat) "心跳：开" else "心跳：关"
            // Interval and channel are pushed before enabling so the heartbeat starts with the
            // current field values; unparsable fields send 0.
            session.setHeartbeatInterval(interval.number().toLong())
            session.setHeartbeatChannel(channel.number())
            session.setHeartbeatEnabled(heartbeat)
        }
        panel.addView(title("驱动板会话"))
        panel.addView(row(profileButton, baudButton))
        panel.addView(row(
            button("打开") { target?.let { session.open(it, profile, baud) } ?: report("请先扫描并选择串口") },
            button("关闭") { session.close("手动关闭") },
        ))
        panel.addView(row(channel, button("测通") { session.testConnection(channel.number()) },
            button("读取") { session.readOnce(channel.number()) }, button("启动") { session.startChannel(channel.number()) }))
        panel.addView(row(slave, button("设为当前站号") { session.setCurrentSlaveId(slave.number()) }))
        panel.addView(row(interval, heartbeatButton))
        panel.addView(row(button("扫描站号") { session.scanStations() }, station, button("改站号") {
            // The plan is built only to show its description and each frame in hex; the confirmed
            // button sends just the new station number through session.changeStation.
            val plan = HrcParamWriter.planStationChange(slave.number(), station.number())
            AlertDialog.Builder(this, R.style.VemDialog).setTitle("改站号")
                .setMessage(plan.description + plan.frames.joinToString("") { "\n" + Hex.format(it) })
                .setPositiveButton("下发") { _, _ -> session.changeStation(station.number()) }
                .setNegativeButton("取消", null).show()
        }))
    }

    /**
     * Maps each event to one log line: heartbeat lines append the failure detail only when it is
     * present, and read lines show the response status text on success or the detail on failure,
     * followed by the elapsed time.
     */
    private fun describe(event: SessionEvent): String = when (event) {
        is SessionEvent.Connected -> "已连接 ${event.label} @ ${event.baudRate}"
        is SessionEvent.ConnectFailed -> "连接失败：${event.reason}"
        is SessionEvent.Disconnected -> "已断开：${event.reason}"
        is SessionEvent.Traffic -> "${event.direction} ${Hex.format(event.bytes)} ${event.note}"
        is SessionEvent.Heartbeat -> "心跳 ${event.state} 成功 ${event.stats.succeeded}/${event.stats.sent} ${event.stats.lastStatusText}" +
            (event.failureDetail?.let { " · $it" } ?: "")
        is SessionEvent.StartProgress -> "启动中 #${event.attempt} ${event.elapsedMs}ms ${event.message}"
        is SessionEvent.StartFinished -> (if (event.completed) "启动完成：" else "启动未完成：") + event.message
        is SessionEvent.ReadFinished -> "读通 ${event.channel}：" +
            (if (event.ok) event.response?.statusText.orEmpty() else event.detail) + "（${event.elapsedMs}ms）"
        is SessionEvent.StationChangeFinished -> event.message
        is SessionEvent.StationScanFinished -> event.message
    }

    // ─── 整机板配置与按板建货道 ───────────────────────────────────────────────

    private fun buildConfigSection() {
        // The saved config prefills the fields; with nothing saved they default to 1 board, 100
        // channels and 60 slots.
        val saved = BoardConfigStore(this).load()
        val count = field("板数", saved?.boards?.size ?: 1)
        val channels = field("每板通道数", saved?.boards?.firstOrNull()?.channelCount ?: 100)
        val slots = field("每板货道数", saved?.boards?.firstOrNull()?.slotCount ?: 60)
        // The title is built once from the config as loaded here and is not updated after saving.
        panel.addView(title("整机配置（当前：${saved?.let { "${it.model.displayName} · ${it.boards.size} 块 · ${it.baudRate} bps" } ?: "未保存"}）"))
        panel.addView(row(count, channels, slots))
        panel.addView(row(button("保存整机配置") { saveConfig(count.number(), channels.number(), slots.number()) },
            button("按板建货道") { bootstrapSlots(slots.number()) }))
    }

    /** The selected port, board model and baud rate, with [count] boards at stations 1..count. */
    private fun saveConfig(count: Int, channels: Int, slots: Int) {
        // report returns Unit, so this logs a hint and leaves saveConfig when no port has been
        // selected.
        val busKey = target?.key ?: return report("请先扫描并选择串口")
        // Falls back to the HRC model when the selected profile id has no matching BoardModel.
        val model = BoardModel.of(profile.id) ?: BoardModel.HRC
        // Any exception from building the default config, for example on an unusable board count,
        // is logged with its message and nothing is saved; otherwise every board gets the same
        // channel and slot counts and the selected baud rate.
        val config = runCatching { BoardConfigSet.default(model, count, busKey) }.getOrElse { return report(it.message.orEmpty()) }
            .let { c -> c.copy(boards = c.boards.map { it.copy(channelCount = channels, slotCount = slots) }, baudRate = baud) }
        // Saving, reopening the hardware and probing all run on the io executor.
        VendingRuntime.io.execute {
            val problem = BoardConfigStore(this).save(config)
            // A non-null result from save is a problem text; the hardware is then left as it is.
            if (problem != null) return@execute later("未保存：$problem")
            // Reopens the hardware so the registry is built from the config just saved; the log
            // then lists each bus with its open state, the counts of online and failed boards, and
            // one line per board. With no registry, the runtime's problem text is shown instead.
            val registry = VendingRuntime.reopenHardware()
            val report = registry?.probeReport()
            later("已保存整机配置 · " + (report?.let { r ->
                r.buses.joinToString("；") { "${it.busKey} ${if (it.opened) "已打开" else "未打开 ${it.error.orEmpty()}"}" } +
                    " · 在线板 ${r.onlineBoards} · 失败板 ${r.failedBoards}"
            } ?: VendingRuntime.hardwareProblemText.orEmpty()) +
                registry?.boards().orEmpty().joinToString("") { "\n板 ${it.boardId} 站号 ${it.slaveId} ${it.state}${it.lastError?.let { e -> " · $e" } ?: ""}" })
        }
    }

    /**
     * Works from the saved config, not the fields on screen, and plans slots for every configured
     * board with perBoard slots each.
     */
    private fun bootstrapSlots(perBoard: Int) {
        VendingRuntime.io.execute {
            val store = BoardConfigStore(this)
            val config = store.load() ?: return@execute later("未保存整机配置")
            when (val plan = VendingRuntime.slotBootstrap.plan(config, config.boards.map { it.boardId }, perBoard)) {
                is BootstrapPlan.Rejected -> later("不能建货道：${plan.reason}")
                is BootstrapPlan.Ok -> {
                    val result = VendingRuntime.slotBootstrap.apply(plan)
                    // After applying the plan, the saved slotCount of each planned board is set to
                    // the plan's perBoard, whether apply returned Ok or Rejected.
                    store.save(config.copy(boards = config.boards.map { if (it.boardId in plan.boardIds) it.copy(slotCount = plan.perBoard) else it }))
                    later(when (result) {
                        is BootstrapResult.Ok -> "按板建货道：新建 ${result.created} 个，已存在跳过 ${result.skipped} 个"
                        is BootstrapResult.Rejected -> "建货道失败：${result.reason}"
                    })
                }
            }
        }
    }

    // ─── 寄存器读写 ───────────────────────────────────────────────────────────

    private fun buildRegisterSection() {
        // Text input replaces the numeric keyboard so a "0x" prefix can be typed; the default
        // address is 0x73.
        val address = field("地址（可写 0x）", "0x73").apply { inputType = InputType.TYPE_CLASS_TEXT }
        val value = field("值", 0)
        panel.addView(title("寄存器（板 1）"))
        panel.addView(row(address, value))
        panel.addView(row(
            button("读") {
                // The address is parsed on the UI thread at tap time, before the background read.
                val at = address.number()
                VendingRuntime.io.execute {
                    // A null accessor means the hardware is not ready, and the runtime's problem
                    // text is logged instead.
                    val access = VendingRuntime.registerAccess() ?: return@execute later("硬件未就绪：${VendingRuntime.hardwareProblemText.orEmpty()}")
                    val r = access.read(at)
                    // The address is printed as four hex digits; a null value is shown as "-" next
                    // to the accessor's message.
                    later("读 0x%04X：%s %s".format(at, r.value ?: "-", r.message))
                }
            },
            button("写") {
                val at = address.number()
                // RegisterAddressPolicy decides, with the build's debug flag, whether this address
                // may be written; a refusal is logged without touching the hardware, and the value
                // is parsed only after the check passes.
                val verdict = RegisterAddressPolicy.check(at, BuildConfig.DEBUG)
                if (!verdict.allowed) return@button report("拒绝写 0x%04X：%s".format(at, verdict.note))
                val v = value.number()
                VendingRuntime.io.execute {
                    val access = VendingRuntime.registerAccess() ?: return@execute later("硬件未就绪：${VendingRuntime.hardwareProblemText.orEmpty()}")
                    val r = access.write(at, v)
                    later("写 0x%04X=%d（%s）：%s".format(at, v, verdict.note, r.message))
                }
            },
        ))
    }
}
