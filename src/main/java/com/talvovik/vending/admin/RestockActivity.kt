/*
 * Maintenance screen whose state is read and changed by helper classes that receive the activity:
 * the cabinet layout, the selected cabinet index, the last loaded AdminData and the open
 * SlotEditor. refresh() loads slots, orders and members on VendingRuntime.io and hands them to
 * render() through renderedOnUi, which skips work once the activity is finishing or destroyed.
 * render() draws the selected cabinet's slots and, when the slot shown in an open editor has
 * changed, tells that editor. Every write follows the same path: input is collected in a dialog,
 * the service call runs on io, and the result is shown back on the UI thread. All number and price
 * fields open the one shared KeypadPanel.
 */
package com.talvovik.vending.admin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.talvovik.vending.BuildConfig
import com.talvovik.vending.R
import com.talvovik.vending.backup.PushItem
import com.talvovik.vending.backup.UsbPushManager
import com.talvovik.vending.business.account.MoneyResult
import com.talvovik.vending.business.inventory.BoardDetectionService
import com.talvovik.vending.business.inventory.MaintenanceService
import com.talvovik.vending.business.inventory.SlotEditResult
import com.talvovik.vending.business.inventory.slotStatusLabel
import com.talvovik.vending.business.member.MemberResult
import com.talvovik.vending.business.member.MemberSyncManager
import com.talvovik.vending.business.member.MemberView
import com.talvovik.vending.business.member.cardStatusLabel
import com.talvovik.vending.business.model.CabinetLayout
import com.talvovik.vending.business.model.CardStatus
import com.talvovik.vending.business.model.LedgerKind
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotDefaults
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.core.config.AdminContact
import com.talvovik.vending.core.config.AppConfig
import com.talvovik.vending.core.config.CabinetConfig
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.ui.SlotGridRenderer
import com.talvovik.vending.update.ApkVerifier
import com.talvovik.vending.update.ManifestResult
import com.talvovik.vending.update.UpdateClient
import com.talvovik.vending.update.UpdateInstaller
import com.talvovik.vending.update.UpdateManifest
import com.talvovik.vending.update.UpdateManifestParser
import com.talvovik.vending.update.UpdatePlatform
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 补货与维护页（长按待机页版本号进入）：按柜查看货道格子，编辑、新建、删除货道，出货测试，
 * 柜体布局与驱动板检测。
 */
class RestockActivity : Activity() {

    /**
     * Wraps one slot for the admin list; the comparators and render work on these rows.
     */
    class SlotRow(val slot: Slot)

    /**
     * Snapshot from one refresh; the orders, members and editor dialogs read it instead of
     * querying again, so they show data as of the last refresh.
     */
    class AdminData(val slots: List<SlotRow>, val orders: List<Order>, val members: List<MemberView>)

    /** 整数输入：值在 [min]..[max] 之间，由键盘或加减键修改。 */
    class NumberInput(
        val number: SlotNumber,
        var min: () -> Int = RestockActivityNumberInputMinValue,
        var max: () -> Int = RestockActivityNumberInputMaxValue,
    ) {
        /**
         * Set by numberRow; until then show() does nothing.
         */
        var view: TextView? = null

        /**
         * Adds the delta and then clamps to max first and min last, so min wins if the bounds
         * cross: at 5 with max 6, +3 gives 8 and is cut to 6.
         */
        fun adjust(delta: Int) {
            number.set((number.value + delta).coerceAtMost(max()).coerceAtLeast(min()))
            show()
        }

        fun show() { view?.text = number.text }
    }

    /** 单价输入。 */
    class PriceInput(val entry: PriceEntry) {
        /**
         * Set by priceRow; until then show() does nothing.
         */
        var view: TextView? = null

        fun show() { view?.text = entry.text }
    }

    lateinit var tvStatus: TextView
    private lateinit var grid: LinearLayout
    private lateinit var cabinetBar: LinearLayout
    private lateinit var actions: LinearLayout

    /**
     * Loaded from CabinetConfig in onCreate; render and openEditor use it to decide which channels
     * belong to the selected cabinet.
     */
    var layout: CabinetLayout = CabinetLayout()
    /**
     * Zero-based; the layout and the grid renderer are given cabinetIndex + 1.
     */
    var cabinetIndex = 0
    /**
     * Null until the first refresh has rendered; the editors, orders, members and create dialogs
     * all read from it.
     */
    var lastData: AdminData? = null
    /**
     * The editor dialog currently showing; render uses it to push outside changes into the open
     * editor.
     */
    var activeEditor: SlotEditor? = null
    /**
     * Keyed by logical channel; SlotEditor.load appends the entry for its channel to the info
     * line.
     */
    val selfTestMessages = mutableMapOf<Int, String>()

    /**
     * Getters read VendingRuntime on every access.
     */
    val io: ExecutorService get() = VendingRuntime.io
    val slotMaintenance: MaintenanceService get() = VendingRuntime.slotMaintenance
    /**
     * Month, day and time only, with a fixed US locale so digits do not depend on the device
     * locale.
     */
    val ledgerTimeFormat: DateFormat = SimpleDateFormat("MM-dd HH:mm", Locale.US)
    /**
     * One keypad instance serves every number and price field on this screen.
     */
    private val keypad = KeypadPanel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before any runtime service below is used.
        VendingRuntime.init(applicationContext)
        setContentView(R.layout.activity_restock)
        tvStatus = findViewById(R.id.tvStatus)
        grid = findViewById(R.id.productGrid)
        cabinetBar = findViewById(R.id.cabinetBar)
        actions = findViewById(R.id.container)
        findViewById<View>(R.id.btnRefresh).setOnClickListener { refresh() }
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }
        findViewById<View>(R.id.tabDebug).setOnClickListener { startActivity(Intent(this, DebugActivity::class.java)) }
        // Loaded before the first render, which happens when onResume calls refresh().
        layout = CabinetConfig.load()
        // addActions lays these out three per row, so the ten actions fill four rows.
        addActions(
            "新建货道" to ::showCreateSlotDialog,
            "柜体布局" to ::showCabinetLayoutDialog,
            "检测驱动板" to ::detectBoards,
            "订单" to ::showOrders,
            "清除半年前订单" to ::confirmPurgeOldOrders,
            "会员" to ::showMembers,
            "会员同步" to ::showMemberSync,
            "U盘备份" to ::showUsbBackup,
            "版本更新" to ::showUpdate,
            "管理员电话" to ::showAdminPhone,
        )
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, for example after coming back from the debug
        // page.
        refresh()
    }

    // ─── 公共小工具 ────────────────────────────────────────────────────────────

    fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Background tasks report through this so views are not touched after the activity starts
     * finishing.
     */
    fun renderedOnUi(block: () -> Unit) = runOnUiThread { if (!isFinishing && !isDestroyed) block() }

    /**
     * Callable from any thread because it goes through runOnUiThread.
     */
    fun setUpdateStatus(text: String) = renderedOnUi { tvStatus.text = text }

    /**
     * Cents to yuan with two decimals: 1250 becomes "12.50 元".
     */
    fun yuan(cents: Long): String = String.format(Locale.US, "%.2f 元", cents / 100.0)

    /**
     * Divides by 1_048_576 bytes per MB: 5_242_880 bytes becomes "5.0 MB".
     */
    fun mb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)

    fun itemLabel(channel: Int): String = "货道 $channel"

    /** 把货道号压成区间文本，如「1–10、15」；太多时只列前 6 段。 */
    fun channelSummary(channels: List<Int>): String {
        // Collects sorted channels into consecutive runs: [1, 2, 3, 5] gives 1..3 and 5..5,
        // printed "1–3、5"; a repeated channel is not last + 1, so [2, 2] starts a second run and
        // prints "2、2".
        val runs = mutableListOf<IntRange>()
        for (c in channels.sorted()) {
            val last = runs.lastOrNull()
            if (last != null && c == last.last + 1) runs[runs.size - 1] = last.first..c else runs += c..c
        }
        val text = runs.take(6).joinToString("、") { if (it.first == it.last) "${it.first}" else "${it.first}–${it.last}" }
        // With more than six runs, only the first six are listed, followed by "等".
        return if (runs.size > 6) "$text 等" else text
    }

    fun ledgerKindLabel(kind: LedgerKind): String = when (kind) {
        LedgerKind.RECHARGE -> "充值"
        LedgerKind.HOLD -> "预占"
        LedgerKind.CAPTURE -> "扣款"
        LedgerKind.VOID -> "释放"
        LedgerKind.REVERSAL -> "冲正"
        LedgerKind.ADJUST -> "调账"
    }

    private fun addActions(vararg items: Pair<String, () -> Unit>) {
        // Three buttons per row, each with equal weight, so a lone button in the last row takes
        // the full width.
        for (row in items.toList().chunked(3)) {
            actions.addView(LinearLayout(this).apply {
                row.forEach { (label, action) -> addView(button(label) { action() }, weighted()) }
            })
        }
    }

    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        setOnClickListener { onClick() }
    }

    private fun weighted() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    private fun label(text: String) = TextView(this).apply { this.text = text }

    private fun column(vararg views: View) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(32, 16, 32, 0)
        views.forEach { addView(it) }
    }

    /**
     * A given view is wrapped in a ScrollView so tall content still fits in the dialog.
     */
    private fun dialog(title: String, view: View? = null) =
        AlertDialog.Builder(this, R.style.VemDialog).setTitle(title).apply { if (view != null) setView(ScrollView(this@RestockActivity).apply { addView(view) }) }

    /**
     * Only the two buttons call onResult; closing the dialog any other way calls nothing.
     */
    private fun confirm(message: String, onResult: (Boolean) -> Unit) {
        dialog("请确认").setMessage(message)
            .setPositiveButton("确定") { _, _ -> onResult(true) }
            .setNegativeButton("取消") { _, _ -> onResult(false) }
            .show()
    }

    /** 一行：名称 · 减 · 数值（点开键盘）· 加。 */
    private fun numberRow(name: String, input: NumberInput, pad: (NumberInput) -> Unit) = LinearLayout(this).apply {
        addView(label(name), weighted())
        // The minus and plus actions are helper objects given this input, and they apply its
        // bounds.
        addView(button("－", RestockActivityNumberInputMinus(input)))
        // The middle value is a button that opens the pad for this input; storing it in input.view
        // lets show() update its label later.
        input.view = button("") { pad(input) }.also { addView(it, weighted()) }
        addView(button("＋", RestockActivityNumberInputPlus(input)))
        // Shows the starting value right away, so the row is never blank.
        input.show()
    }

    private fun priceRow(name: String, input: PriceInput, pad: (PriceInput) -> Unit) = LinearLayout(this).apply {
        addView(label(name), weighted())
        input.view = button("") { pad(input) }.also { addView(it, weighted()) }
        input.show()
    }

    // ─── 货道格子 ─────────────────────────────────────────────────────────────

    fun refresh() {
        // Reading from the store runs off the UI thread.
        io.execute {
            try {
                val data = AdminData(
                    slots = VendingRuntime.store.slots().sortedWith(SlotChannelComparator()).map(::SlotRow),
                    orders = VendingRuntime.store.orders(),
                    members = VendingRuntime.members.members(),
                )
                // Only a complete snapshot is rendered; any Throwable during loading goes to
                // ReadFailureStatus instead.
                renderedOnUi(RestockRefreshUpdate(this, data))
            } catch (t: Throwable) {
                renderedOnUi(ReadFailureStatus(this, t))
            }
        }
    }

    fun render(data: AdminData) {
        lastData = data
        // Pulls the index back into range if the layout now has fewer cabinets; this needs at
        // least one cabinet, because coerceIn throws when its maximum is below its minimum.
        cabinetIndex = cabinetIndex.coerceIn(0, layout.cabinets - 1)
        val rows = data.slots.sortedWith(compareBy(SlotChannelKey, SlotStockKey))
        // A cabinet with no channel range gets an empty range, so its grid shows the empty text.
        val range = layout.channelRange(cabinetIndex + 1) ?: IntRange.EMPTY
        // Draws only slots whose channel lies in the selected cabinet's range, within the screen
        // width minus the grid padding; a tap opens the editor on that channel.
        SlotGridRenderer.renderCabinet(
            grid, layout, cabinetIndex + 1,
            rows.map { it.slot }.filter { it.logicalChannel in range }.map {
                SlotGridRenderer.Item(it.logicalChannel, it.priceCents, it.priced, it.stock, it.capacity, it.available, it.status, it.sellable)
            },
            false,
            resources.displayMetrics.widthPixels - grid.paddingStart - grid.paddingEnd,
            "本层暂无货道",
            { if (it.priced) yuan(it.priceCents) else "未定价" },
            CabinetGridLabel,
            { openEditor(it.channel) },
        )
        // The cabinet selector is hidden when there is only one cabinet.
        cabinetBar.visibility = if (layout.cabinets > 1) View.VISIBLE else View.GONE
        SlotGridRenderer.renderCabinetBar(cabinetBar, layout, cabinetIndex, false, false, CabinetSelector(this))
        // 编辑器外的改动（售出、测试、格式化）刷新已打开的编辑器。
        activeEditor?.let { editor ->
            val shown = editor.channels[editor.index]
            // Compares the freshly loaded slot with the one the editor loaded using equals; a
            // change, or a slot that has vanished (null), triggers SlotChangeNotifier for the
            // shown channel.
            if (rows.firstOrNull { it.slot.logicalChannel == shown }?.slot != editor.slot) SlotChangeNotifier(this, shown)()
        }
    }

    fun selectCabinet(index: Int) {
        // Ignores out-of-range and unchanged indexes; a switch redraws from cached data without
        // reloading.
        if (index !in 0 until layout.cabinets || index == cabinetIndex) return
        cabinetIndex = index
        lastData?.let(::render)
    }

    // ─── 货道编辑 ─────────────────────────────────────────────────────────────

    private fun openEditor(channel: Int) {
        // No editor opens for a cabinet without a channel range.
        val range = layout.channelRange(cabinetIndex + 1) ?: return
        val channels = lastData?.slots.orEmpty().map { it.slot.logicalChannel }.filter { it in range }
        // A channel missing from the list gives indexOf -1, which is raised to 0 so the editor
        // starts on the cabinet's first slot.
        SlotEditor(channels, channels.indexOf(channel).coerceAtLeast(0)).show()
    }

    /**
     * Steps through one cabinet's channels by index, holding unsaved stock, capacity and price
     * until save; slot keeps the stored copy used for the dirty check and for change detection in
     * render.
     */
    inner class SlotEditor(val channels: List<Int>, var index: Int) {
        var slot: Slot? = null
        var dialog: AlertDialog? = null
        private val stock = NumberInput(SlotNumber(0))
        private val capacity = NumberInput(SlotNumber(0))
        private val price = PriceInput(PriceEntry())
        private val info = label("")
        private val toggle = button("", RestockActivitySlotEditorRenderToggle(this))
        private val faultTest = button("出货测试") { slot?.let { RestockActivitySlotEditorFaultTest(this@RestockActivity, it)() } }

        init {
            // Links the two bounds both ways: stock cannot rise above capacity and capacity cannot
            // drop below stock, and both limits are read live whenever they are applied.
            stock.max = RestockActivitySlotEditorRenderCapacity(capacity)
            capacity.min = RestockActivitySlotEditorRenderStock(stock)
        }

        fun show() {
            val view = column(
                info,
                numberRow("库存", stock, RestockActivitySlotEditorRenderStockPad(keypad)),
                numberRow("容量", capacity, RestockActivitySlotEditorRenderCapacityPad(keypad)),
                priceRow("单价", price, RestockActivitySlotEditorRenderPricePad(keypad)),
                LinearLayout(this@RestockActivity).apply {
                    addView(button("补满", RestockActivitySlotEditorRenderFill(this@SlotEditor)), weighted())
                    addView(toggle, weighted())
                    addView(button("删除") { deleteSlot() }, weighted())
                },
                LinearLayout(this@RestockActivity).apply {
                    addView(button("上一个", RestockActivitySlotEditorRenderPrevious(this@SlotEditor)), weighted())
                    addView(button("下一个", RestockActivitySlotEditorRenderNext(this@SlotEditor)), weighted())
                },
                faultTest,
            )
            // The save button gets a null listener here and is wired in the show listener, so a
            // tap does not close the dialog on its own; the save result handler dismisses it.
            val d = dialog("货道编辑", view).setPositiveButton("保存", null).setNegativeButton("关闭", null).create()
            dialog = d
            d.setOnShowListener { d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { save(d) } }
            // Clears activeEditor only if it still points at this editor, so a newer editor is not
            // unlinked.
            d.setOnDismissListener { if (activeEditor === this) activeEditor = null }
            // Registered before loading so a render that completes while the dialog is opening can
            // still reach this editor.
            activeEditor = this
            load()
            d.show()
        }

        fun load() {
            // A missing channel or slot leaves the editor's previous values and slot unchanged.
            val s = VendingRuntime.store.slot(channels.getOrNull(index) ?: return) ?: return
            slot = s
            stock.number.set(s.stock)
            capacity.number.set(s.capacity)
            price.entry.set(s.priceCents)
            stock.show(); capacity.show(); price.show()
            // A stored self-test message for this channel is shown on its own line.
            val test = selfTestMessages[s.logicalChannel]?.let { "\n$it" }.orEmpty()
            info.text = "${itemLabel(s.logicalChannel)} · ${slotStatusLabel(s.status)} · 占位 ${s.reserved}$test"
            toggle.text = if (s.status == SlotStatus.SUSPENDED) "上架" else "下架"
            // The dispense test is offered only for slots in FAULT status.
            faultTest.visibility = if (s.status == SlotStatus.FAULT) View.VISIBLE else View.GONE
        }

        fun go(delta: Int) {
            val target = index + delta
            // At either end a toast is shown and the index stays the same.
            if (target !in channels.indices) return toast(if (delta < 0) "已是第一个货道" else "已是最后一个货道")
            val s = slot
            // Dirty when stock, capacity or price differs from the loaded slot; an empty price
            // entry counts as 0, so an unpriced slot with an empty entry is not dirty.
            val dirty = s != null && (s.stock != stock.number.value || s.capacity != capacity.number.value || s.priceCents != (price.entry.centsOrNull ?: 0L))
            // Unsaved edits need confirmation before switching; otherwise the switch runs at once
            // as if confirmed.
            if (dirty) confirm("当前修改尚未保存，放弃并切换？", RestockActivitySlotEditorGo(this, target, this@RestockActivity))
            else RestockActivitySlotEditorGo(this, target, this@RestockActivity)(true)
        }

        fun fillToCapacity() {
            // Copies capacity into stock, which always meets the stock ≤ capacity bound without
            // clamping.
            stock.number.set(capacity.number.value)
            stock.show()
        }

        fun toggleEnabled() {
            // With no loaded slot, enable is false and the action offered is to suspend.
            val enable = slot?.status == SlotStatus.SUSPENDED
            val channel = channels[index]
            confirm(if (enable) "上架 ${itemLabel(channel)}？" else "下架 ${itemLabel(channel)}？下架后不再售卖。",
                RestockActivitySlotEditorToggleEnabled(this, this@RestockActivity, enable))
        }

        fun onExternalChange(channel: Int) {
            // Reloads only when the changed channel is the one shown and the dialog is on screen.
            if (channels.getOrNull(index) == channel && dialog?.isShowing == true) load()
        }

        private fun save(d: AlertDialog) {
            val channel = channels[index]
            // An empty price entry is saved as 0 cents.
            val cents = price.entry.centsOrNull ?: 0L
            val stockValue = stock.number.value
            val capacityValue = capacity.number.value
            // Values are read on the UI thread before the save moves to io.
            tvStatus.text = "正在保存 ${itemLabel(channel)}…"
            io.execute {
                val result = slotMaintenance.saveSlot(channel, cents, capacityValue, stockValue, "补货员")
                // The result handler receives a dismiss action for this dialog, so on success it
                // can close the editor.
                renderedOnUi(RestockActivitySlotEditorSaveResult(result, this, this@RestockActivity, RestockActivitySlotEditorShowDismiss(d, this@RestockActivity)))
            }
        }

        // ─── 删除货道 ─────────────────────────────────────────────────────────
        private fun deleteSlot() {
            // Reads the slot and any unfinished order on this channel off the UI thread, checks
            // SlotRemovalPolicy on the UI thread, asks for confirmation, and only then deletes on
            // io.
            val channel = channels[index]
            io.execute {
                val current = VendingRuntime.store.slot(channel)
                val unfinished = VendingRuntime.engine.unfinishedOrders().any { it.line?.logicalChannel == channel }
                renderedOnUi {
                    // A slot that no longer exists gives a null verdict, which is not Blocked, so
                    // the confirmation still follows.
                    val verdict = current?.let { SlotRemovalPolicy.check(it, unfinished) }
                    if (verdict is SlotRemovalPolicy.Verdict.Blocked) return@renderedOnUi toast(verdict.reason)
                    confirm("删除 ${itemLabel(channel)}？货道配置将移除，流水保留。") { ok ->
                        if (!ok) return@confirm
                        io.execute {
                            VendingRuntime.store.deleteSlot(channel)
                            renderedOnUi {
                                // Closes the editor, since its channel no longer exists.
                                dialog?.dismiss()
                                WriteStatusUpdate(this@RestockActivity, "${itemLabel(channel)} 已删除")()
                            }
                        }
                    }
                }
            }
        }
    }

    /** 数字与单价键盘。 */
    inner class KeypadPanel {

        /**
         * Remembers the value so cancel can restore it; keys change the number live, and OK passes
         * min to commit and then caps the value at max.
         */
        fun open(input: NumberInput, title: String) {
            val before = input.number.value
            val display = label(input.number.text).apply { textSize = 28f }
            keys(title, display, "0123456789", onKey = { c ->
                when (c) {
                    '⌫' -> input.number.backspace()
                    'C' -> input.number.clear()
                    else -> input.number.digit(c)
                }
                display.text = input.number.text
            }, onOk = {
                input.number.commit(input.min())
                input.number.set(input.number.value.coerceAtMost(input.max()))
                input.show()
            }, onCancel = { input.number.set(before) })
        }

        fun openPrice(input: PriceInput, title: String) {
            // Cancel restores the earlier cents; an entry that was empty before opening comes back
            // as 0.
            val before = input.entry.centsOrNull ?: 0L
            val display = label(input.entry.text).apply { textSize = 28f }
            keys(title, display, "0123456789.", onKey = { c ->
                when (c) {
                    '⌫' -> input.entry.backspace()
                    'C' -> input.entry.clear()
                    '.' -> input.entry.dot()
                    else -> input.entry.digit(c)
                }
                display.text = input.entry.text
            }, onOk = input::show, onCancel = { input.entry.set(before) })
        }

        private fun keys(title: String, display: TextView, chars: String, onKey: (Char) -> Unit, onOk: () -> Unit, onCancel: () -> Unit) {
            // Appends backspace and clear: the number pad has 12 keys in three rows of four, the
            // price pad 13, the last row holding only "C".
            val all = (chars + "⌫C").toList()
            val pad = column(display, *all.chunked(4).map { row ->
                LinearLayout(this@RestockActivity).apply { row.forEach { c -> addView(button("$c") { onKey(c) }, weighted()) } }
            }.toTypedArray())
            dialog(title, pad)
                .setPositiveButton("确定") { _, _ -> onOk() }
                .setNegativeButton("取消") { _, _ -> onCancel() }
                .show()
        }
    }

    // ─── 新建货道 ─────────────────────────────────────────────────────────────

    private fun showCreateSlotDialog() {
        // Suggests the channel after the highest known one, or 1 when there are no slots.
        val next = (lastData?.slots?.maxOfOrNull { it.slot.logicalChannel } ?: 0) + 1
        // Channel numbers start at 1; the upper bound comes from MaxSlotNumberProvider.
        val channel = NumberInput(SlotNumber(next, 999), min = { 1 }, max = MaxSlotNumberProvider)
        val capacity = NumberInput(SlotNumber(SlotDefaults.CAPACITY))
        val stock = NumberInput(SlotNumber(SlotDefaults.STOCK))
        val price = PriceInput(PriceEntry())
        // Same two-way bound as the editor: initial stock cannot rise above capacity, nor capacity
        // drop below stock.
        capacity.min = StockValueProvider(stock)
        stock.max = CapacityValueProvider(capacity)
        dialog("新建货道", column(
            numberRow("货道号", channel, ChannelKeypad(keypad)),
            numberRow("容量", capacity, CapacityKeypad(keypad)),
            numberRow("初始库存", stock, InitialStockKeypad(keypad)),
            priceRow("单价", price, PriceKeypad(keypad)),
        )).setPositiveButton("新建") { _, _ ->
            io.execute {
                // Values are read at tap time; an empty price is sent as 0 cents, and a Rejected
                // result shows its reason.
                val result = slotMaintenance.createSlot(channel.number.value, price.entry.centsOrNull ?: 0L, capacity.number.value, stock.number.value, "补货员")
                val message = when (result) {
                    is SlotEditResult.Ok -> "${itemLabel(result.slot.logicalChannel)} 已新建"
                    is SlotEditResult.Rejected -> result.reason
                }
                renderedOnUi(WriteStatusUpdate(this, message))
            }
        }.setNegativeButton("取消", null).show()
    }

    // ─── 出货测试 ─────────────────────────────────────────────────────────────

    fun confirmFaultTest(row: SlotRow) {
        val channel = row.slot.logicalChannel
        confirm("对故障的 ${itemLabel(channel)} 做一次出货测试？成功则恢复售卖。") { ok ->
            if (!ok) return@confirm
            // A non-null result from begin is a rejection; it is shown as a toast and no dispense
            // is attempted.
            VendingRuntime.slotSelfTest.begin(channel)?.let { return@confirm FaultRejectionToast(this, it)() }
            tvStatus.text = "${itemLabel(channel)} 出货测试中…"
            io.execute {
                // The test dispense decides whether the slot is marked passed or failed, and
                // either result goes to SlotTestReport.
                val outcome = VendingRuntime.selfTestDispense(channel)
                val result = if (outcome.ok) VendingRuntime.slotSelfTest.pass(channel, "补货员")
                else VendingRuntime.slotSelfTest.fail(channel, outcome.message, "补货员")
                renderedOnUi(SlotTestReport(this, channel, result))
            }
        }
    }

    // ─── 柜体布局 ─────────────────────────────────────────────────────────────

    private fun showCabinetLayoutDialog() {
        // Each dimension is bounded between 1 and the CabinetLayout maximum for it.
        val cabinets = NumberInput(SlotNumber(layout.cabinets), { 1 }, { CabinetLayout.MAX_CABINETS })
        val floors = NumberInput(SlotNumber(layout.floorsPerCabinet), { 1 }, { CabinetLayout.MAX_FLOORS })
        val perFloor = NumberInput(SlotNumber(layout.slotsPerFloor), { 1 }, { CabinetLayout.MAX_SLOTS_PER_FLOOR })
        dialog("柜体布局", column(
            numberRow("柜数", cabinets) { keypad.open(it, "柜数") },
            numberRow("每柜层数", floors) { keypad.open(it, "每柜层数") },
            numberRow("每层货道", perFloor) { keypad.open(it, "每层货道") },
        )).setPositiveButton("预览") { _, _ ->
            val target = CabinetLayout.sanitized(cabinets.number.value, floors.number.value, perFloor.number.value)
            io.execute {
                val impact = VendingRuntime.cabinetRemap.preview(target, CabinetConfig.autoDisabledChannels())
                val boardCapacity = BoardConfigStore(this).load()?.boards?.sumOf { it.slotCount }
                renderedOnUi(CabinetLayoutConfirmDialog(impact, this, boardCapacity, target))
            }
        }.setNegativeButton("取消", null).show()
    }

    fun applyCabinetLayout(target: CabinetLayout) {
        io.execute {
            try {
                // Remaps first, then saves the layout and the new auto-disabled set; if the remap
                // throws, neither is saved and the failure is shown.
                val result = VendingRuntime.cabinetRemap.apply(target, CabinetConfig.autoDisabledChannels())
                CabinetConfig.save(target.cabinets, target.floorsPerCabinet, target.slotsPerFloor)
                CabinetConfig.saveAutoDisabled(result.autoDisabled)
                renderedOnUi(RestockActivityCabinetLayoutDone(this, target, result))
            } catch (t: Throwable) {
                renderedOnUi(RestockActivityCabinetLayoutFailed(this, t))
            }
        }
    }

    // ─── 驱动板检测与按柜格式化 ─────────────────────────────────────────────────

    private fun detectBoards() {
        // Captures the layout at tap time so the detection and its dialog use the same layout even
        // if it changes meanwhile.
        val target = layout
        tvStatus.text = "正在检测驱动板…"
        io.execute {
            val detection = BoardDetectionService.detect(this, target.cabinets)
            renderedOnUi(DetectionResultDialog(this, detection, target))
        }
    }

    fun probeLine(target: CabinetLayout, probe: BoardDetectionService.CabinetProbe): CharSequence =
        "${target.cabinetName(probe.cabinet)}：" +
            (if (probe.detected) "检测到 ${probe.channels} 个通道" else probe.note) +
            "（站号 ${probe.station ?: "-"}）"

    fun showDetectResult(target: CabinetLayout, detection: BoardDetectionService.Result) {
        // Only detected cabinets are checked and enabled, so a cabinet with no board found cannot
        // be selected.
        val checks = detection.probes.map { probe ->
            probe.cabinet to CheckBox(this).apply {
                text = "${RestockActivityCabinetFormatLabel(probe.cabinet)} · ${probeLine(target, probe)}"
                isChecked = probe.detected
                isEnabled = probe.detected
            }
        }
        dialog("按柜格式化", column(label(detection.serialNote), *checks.map { it.second }.toTypedArray()))
            .setPositiveButton("格式化选中柜") { _, _ ->
                val cabinets = CheckedChannels(checks)()
                if (cabinets.isEmpty()) return@setPositiveButton toast("未选择柜")
                io.execute {
                    // Previews how many slots would be created, restored, or skipped for lack of
                    // board channels, and formats only after confirmation.
                    val impact = VendingRuntime.cabinetRemap.previewCabinets(target, cabinets, CapacityLookup(detection), CabinetConfig.autoDisabledChannels())
                    renderedOnUi {
                        confirm("新建 ${impact.toCreate.size} 个货道，恢复 ${impact.toRestore.size} 个，通道不足跳过 ${impact.beyondCapacity.size} 个。继续？") { ok ->
                            if (ok) formatCabinets(target, cabinets, detection)
                        }
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun formatCabinets(target: CabinetLayout, cabinets: Set<Int>, detection: BoardDetectionService.Result) {
        io.execute {
            // The cabinets are formatted using the detected channel counts, and the resulting
            // auto-disabled set replaces the saved one.
            val result = VendingRuntime.cabinetRemap.applyCabinets(target, cabinets, CapacityLookup(detection), CabinetConfig.autoDisabledChannels())
            CabinetConfig.saveAutoDisabled(result.autoDisabled)
            renderedOnUi(RestockActivityCabinetFormatDone(this, cabinets, result))
        }
    }

    // ─── 订单 ─────────────────────────────────────────────────────────────────

    private fun showOrders() {
        // Filter and sort order live only as long as this dialog; show() recomputes the list from
        // the last refresh.
        var filter = OrderFilter.ALL
        var newestFirst = true
        val list = label("")
        val sort = button("") {}
        fun show() {
            sort.text = if (newestFirst) "最新在前" else "最早在前"
            val orders = OrderQuery.apply(lastData?.orders.orEmpty(), filter, newestFirst)
            // An empty result names the active filter.
            list.text = if (orders.isEmpty()) "（${filter.label}：无订单）" else orders.joinToString("\n") {
                "${ledgerTimeFormat.format(it.createdAt)}  ${it.id}  ${OrderQuery.stateLabel(it.state)}  ${yuan(it.amountCents)}" +
                    (it.line?.let { line -> "  ${itemLabel(line.logicalChannel)}" } ?: "")
            }
        }
        sort.setOnClickListener { newestFirst = !newestFirst; show() }
        // One button per filter, three per row.
        val filters = OrderFilter.values().toList().chunked(3).map { row ->
            LinearLayout(this).apply { row.forEach { f -> addView(button(f.label) { filter = f; show() }, weighted()) } }
        }
        show()
        dialog("订单", column(*filters.toTypedArray(), sort, list)).setPositiveButton("关闭", null).show()
    }

    // ─── 清除半年前订单 ───────────────────────────────────────────────────────

    private fun confirmPurgeOldOrders() {
        io.execute {
            val files = VendingRuntime.orderFiles
            // Months whose key compares below the cutoff key are offered for purging; the confirm
            // dialog also gets their order count and amount totals.
            val cutoff = files.cutoffMonthKey()
            val old = files.months().filter { it.key < cutoff }
            renderedOnUi(PurgeOldOrdersConfirmDialog(
                this, old, cutoff, files.monthLabel(cutoff), files.currentMonthKey(),
                old.joinToString("\n", transform = MonthFileLabelFormatter(this)),
                old.sumOf { it.orderCount }, old.sumOf { it.amountCents },
            ))
        }
    }

    fun purgeOldOrders(cutoff: String) {
        io.execute {
            // Runs the purge on io and reports how many month files, orders and yuan were removed.
            val result = VendingRuntime.orderFiles.purgeBefore(cutoff)
            renderedOnUi(PurgeResultUpdate(this,
                "已清除 ${result.months.size} 个月份文件，共 ${result.orderCount} 条订单（${yuan(result.amountCents)}）"))
        }
    }

    // ─── 会员 ─────────────────────────────────────────────────────────────────

    private fun showMembers() {
        // The list comes from the last refresh; tapping a member loads their ledger, reversed, and
        // keeps the first ten entries.
        val members = lastData?.members.orEmpty()
        val rows = members.map { m ->
            button("${m.cardNoMask}  ${m.name.ifBlank { "未命名" }}  ${yuan(m.balanceCents)}  ${cardStatusLabel(m.status)}") {
                io.execute {
                    val entries = VendingRuntime.store.ledger(m.account.accountId).asReversed().take(10)
                    renderedOnUi(MemberDetailDialog(this, m, entries))
                }
            }
        }
        dialog("会员（${members.size} 位）", column(*rows.toTypedArray(), label(if (rows.isEmpty()) "暂无会员，可用「会员同步」从 U 盘导入" else "")))
            .setPositiveButton("关闭", null).show()
    }

    fun showRechargeDialog(member: MemberView) {
        val amount = PriceInput(PriceEntry())
        dialog("充值 · ${member.cardNoMask}", column(priceRow("金额", amount, PriceKeypad(keypad))))
            .setPositiveButton("充值") { _, _ ->
                val cents = amount.entry.centsOrNull ?: 0L
                confirm("为 ${member.cardNoMask} 充值 ${yuan(cents)}？") { ok ->
                    if (ok) io.execute {
                        val message = when (val r = VendingRuntime.members.rechargeAccount(member.account.accountId, cents)) {
                            is MoneyResult.Ok -> "${member.cardNoMask} 已充值 ${yuan(cents)}，余额 ${yuan(r.account.balanceCents)}"
                            is MoneyResult.Rejected -> "充值失败：${r.reason}"
                        }
                        renderedOnUi(WriteStatusUpdate(this, message))
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    fun showEditMemberDialog(member: MemberView) {
        val name = EditText(this).apply { setText(member.name); hint = "姓名" }
        // Tapping a status button only records it; the last tap wins and the others keep no
        // selection.
        var status = member.status
        val statusButtons = CardStatus.values().map { s -> button(cardStatusLabel(s)) { status = s } }
        dialog("改名/状态 · ${member.cardNoMask}", column(name, LinearLayout(this).apply { statusButtons.forEach { addView(it, weighted()) } }))
            .setPositiveButton("保存") { _, _ ->
                confirm("把 ${member.cardNoMask} 改为「${name.text.toString().trim().ifBlank { member.name }}」· ${cardStatusLabel(status)}？") { ok ->
                    if (ok) io.execute {
                        val message = when (val r = VendingRuntime.members.updateMemberByHash(member.card.cardNoHash, name.text.toString(), status)) {
                            is MemberResult.Ok -> "${member.cardNoMask} 已更新"
                            is MemberResult.Rejected -> "更新失败：${r.reason}"
                        }
                        renderedOnUi(WriteStatusUpdate(this, message))
                    }
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ─── 会员同步（U 盘）─────────────────────────────────────────────────────

    private fun showMemberSync() {
        val sync = MemberSyncManager(this)
        // Runs one sync action on io and shows its result message as status.
        fun run(action: () -> MemberSyncManager.Result) = io.execute { renderedOnUi(WriteStatusUpdate(this, action().message())) }
        dialog("会员同步（U 盘 vem_member/）", column(
            button("导入会员（members.csv）") { run(sync::push) },
            button("导出掩码清单") { run(sync::exportMasked) },
            button("生成会员模板") { run(sync::writeTemplate) },
        )).setPositiveButton("关闭", null).show()
    }

    // ─── U 盘备份 ─────────────────────────────────────────────────────────────

    private fun showUsbBackup() {
        // Every backup item starts checked.
        val checks = PushItem.values().map { item -> item to CheckBox(this).apply { text = item.label; isChecked = true } }
        dialog("推送到 U 盘（vem_backup/）", column(*checks.map { it.second }.toTypedArray()))
            .setPositiveButton("推送") { _, _ ->
                val items = checks.filter { it.second.isChecked }.map { it.first }.toSet()
                io.execute {
                    // Orders, members and slots are read fresh from the runtime here, not from the
                    // last refresh.
                    val result = UsbPushManager().push(items, VendingRuntime.store.orders(), VendingRuntime.members.members(), VendingRuntime.store.slots())
                    renderedOnUi(UsbPushResultUpdate(this, result.message()))
                }
            }
            .setNegativeButton("取消", null).show()
    }

    // ─── 版本更新 ─────────────────────────────────────────────────────────────

    private fun showUpdate() {
        // Shows the configured manifest address, with the platform default as hint when it is
        // empty.
        val url = EditText(this).apply { setText(AppConfig.string(AppConfig.Key.UPDATE_MANIFEST_URL)); hint = UpdatePlatform.DEFAULT_CHECK_URL }
        dialog("版本更新（当前 ${BuildConfig.VERSION_NAME}）", column(
            url,
            button("保存地址", UpdateUrlSaver(url, this)),
            button("检查更新") { checkUpdate() },
        )).setPositiveButton("关闭", null).show()
    }

    private fun checkUpdate() {
        setUpdateStatus("正在检查更新…")
        io.execute {
            // The check URL combines the configured base with the current version code.
            val fetched = UpdateClient.fetchManifest(UpdatePlatform.checkUrl(UpdatePlatform.configuredBase(), BuildConfig.VERSION_CODE))
            if (fetched is UpdateClient.Fetch.Fail) return@execute setUpdateStatus("检查更新失败：${fetched.reason}")
            // Only an Ok fetch reaches this cast, because a Fail returned above.
            when (val parsed = UpdateManifestParser.parse((fetched as UpdateClient.Fetch.Ok).body)) {
                is ManifestResult.Bad -> setUpdateStatus("版本清单无效：${parsed.reason}")
                is ManifestResult.NoUpdate -> setUpdateStatus(parsed.reason)
                is ManifestResult.Ok -> {
                    val m = parsed.manifest
                    // A manifest version code not greater than the installed one counts as up to
                    // date even when parsing succeeded.
                    if (m.versionCode <= BuildConfig.VERSION_CODE) return@execute setUpdateStatus("当前已是最新版本")
                    renderedOnUi {
                        tvStatus.text = "发现新版本 ${m.versionName}"
                        confirm("发现新版本 ${m.versionName}（${m.versionCode}），${mb(m.sizeBytes)}。\n${m.notes}\n\n下载并安装？") { ok -> if (ok) downloadUpdate(m) }
                    }
                }
            }
        }
    }

    private fun downloadUpdate(manifest: UpdateManifest) {
        // The cancel button sets this flag, and the download polls it through cancelled::get.
        val cancelled = AtomicBoolean(false)
        val progress = dialog("下载更新").setMessage("下载 ${manifest.versionName}…")
            .setNegativeButton("取消下载") { _, _ -> cancelled.set(true) }.show()
        io.execute {
            // The update folder is created if it does not exist.
            val dir = UpdateInstaller.updateDir(this).apply { mkdirs() }
            val downloaded = UpdateClient.download(
                manifest.url, File(dir, "vending-${manifest.versionCode}.apk"), manifest.sizeBytes,
                DownloadProgressListener(this), cancelled::get,
            )
            // The progress dialog closes whatever the download outcome.
            renderedOnUi { progress.dismiss() }
            val file = when (downloaded) {
                is UpdateClient.Download.Ok -> downloaded.file
                is UpdateClient.Download.Fail -> return@execute setUpdateStatus("下载失败：${downloaded.reason}")
                UpdateClient.Download.Cancelled -> return@execute setUpdateStatus("已取消下载")
            }
            // A file that fails verification is deleted before the failure is reported.
            val verdict = ApkVerifier.verify(this, file, manifest)
            if (verdict is ApkVerifier.Result.Bad) {
                file.delete()
                return@execute setUpdateStatus("安装包校验失败：${verdict.reason}")
            }
            // The verified file is copied to Downloads; an IOException is reported and
            // installation is not attempted.
            val published = try {
                UpdateInstaller.publishToDownloads(this, file, file.name)
            } catch (e: java.io.IOException) {
                return@execute setUpdateStatus("保存安装包失败：${e.message}")
            }
            setUpdateStatus("已下载并校验 ${manifest.versionName} → ${published.displayPath}")
            // The installer is started on the UI thread.
            renderedOnUi { install(published) }
        }
    }

    private fun install(apk: UpdateInstaller.DownloadedApk) {
        // Without permission to install unknown apps, the settings page opens and this returns;
        // installation needs another tap later.
        if (UpdateInstaller.needsUnknownSources(this)) {
            toast("请先允许本应用「安装未知应用」，返回后再点安装")
            startActivity(UpdateInstaller.unknownSourcesSettings(this))
            return
        }
        // Tries each install intent, then each Downloads intent, and stops at the first whose
        // startActivity does not throw; if none starts, a toast gives the file's path.
        val opened = (UpdateInstaller.installIntents(apk.uri) + UpdateInstaller.downloadsIntents())
            .firstOrNull { runCatching { startActivity(it) }.isSuccess }
        if (opened == null) toast("无法打开安装器，请到 ${apk.displayPath} 手动安装")
    }

    // ─── 管理员电话 ───────────────────────────────────────────────────────────

    private fun showAdminPhone() {
        val phone = EditText(this).apply { setText(AdminContact.configured()); hint = "11 位手机号，留空为清除" }
        dialog("管理员电话", column(phone)).setPositiveButton("保存") { _, _ ->
            val raw = phone.text.toString()
            // A non-null problem text blocks the save and is shown as a toast.
            AdminContact.problem(raw)?.let { return@setPositiveButton toast(it) }
            // The normalized number is stored; an empty value clears the saved phone.
            val value = AdminContact.normalize(raw)
            AppConfig.setString(AppConfig.Key.ADMIN_PHONE, value)
            toast(if (value.isEmpty()) "已清除管理员电话" else "已保存管理员电话 ${AdminContact.display(value)}")
        }.setNegativeButton("取消", null).show()
    }
}
