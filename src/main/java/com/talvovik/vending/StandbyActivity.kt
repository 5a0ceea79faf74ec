/*
 * Runs the kiosk's standby sale screen. It loads visible slots off the main thread and shows one
 * cabinet page at a time, switched by swipe or by the cabinet bar. It drives a sale from tap
 * through card reading, order, dispense and settlement. A tap rechecks the price and device
 * readiness. An automatic reader then buys at once; otherwise a reading overlay collects
 * keyboard-wedge keystrokes in CardKeyBuffer until a number completes. startPurchase registers the
 * sale with SaleGate and does the work on VendingRuntime.io, and finishPurchase settles once on
 * the UI thread. The busy, reading and charging flags, with SaleGate, decide which input is
 * accepted.
 */
package com.talvovik.vending

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.GestureDetector
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.talvovik.vending.admin.RestockActivity
import com.talvovik.vending.business.model.CabinetLayout
import com.talvovik.vending.business.model.SaleVisibility
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.order.PurchaseResult
import com.talvovik.vending.core.config.AdminContact
import com.talvovik.vending.core.config.AppConfig
import com.talvovik.vending.core.config.CabinetConfig
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.DispenseKind
import com.talvovik.vending.hardware.hal.DispenseOutcome
import com.talvovik.vending.hardware.temperature.TemperatureMonitor
import com.talvovik.vending.sale.CardKeyBuffer
import com.talvovik.vending.sale.SaleGate
import com.talvovik.vending.service.KioskGuard
import com.talvovik.vending.service.VendingService
import com.talvovik.vending.ui.SlotGridRenderer
import kotlin.math.abs

/**
 * 主待机页：按货柜分页展示商品，每个货柜单独一屏。
 * 点选商品 → 读卡 → 下单 → 出货。
 */
class StandbyActivity : Activity() {

    /**
     * Container that renderEmptyState and SlotGridRenderer rebuild on every page render;
     * selectCabinet also animates its translation and alpha.
     */
    private lateinit var grid: LinearLayout
    /** 货柜切换按钮条。 */
    private lateinit var cabinetBar: LinearLayout
    /**
     * Idle hint line; refresh writes it only while no sale is busy, and setStatus writes sale
     * progress into it.
     */
    private lateinit var tvHint: TextView
    /**
     * Shows the dispense-device check result, and is reset to the checking text at the start of
     * every refresh.
     */
    private lateinit var tvHardware: TextView
    /**
     * Written only by renderTemperature, which the temperature listener reaches through ui.
     */
    private lateinit var tvTemperature: TextView
    /**
     * Only cleared by renderCards; empty messages are drawn as a TextView inside grid instead.
     */
    private lateinit var tvEmpty: TextView
    /**
     * Hidden when no contact is configured, otherwise a tap target that opens the dialer.
     */
    private lateinit var tvContact: TextView
    /**
     * Scrolled back to the top whenever the cabinet page changes.
     */
    private lateinit var productScroll: ScrollView
    /**
     * Fed by dispatchTouchEvent only while idle and with more than one cabinet; its fling callback
     * pages cabinets.
     */
    private lateinit var gestureDetector: GestureDetector

    /**
     * Reloaded from CabinetConfig in onCreate and on every refresh; its cabinets count bounds
     * cabinetIndex, and locationOf maps a channel to its cabinet.
     */
    private var layout: CabinetLayout = CabinetLayout()
    /**
     * Zero-based page index, while layout cabinet numbers are one-based, so page lookups compare
     * against cabinetIndex + 1.
     */
    private var cabinetIndex = 0
    /**
     * True from a successful SaleGate.begin, or from an active gate seen in onResume, until
     * finishPurchase; it blocks refresh, swipes and new purchases.
     */
    private var busy = false
    /**
     * Reset at the start of each purchase so that finishPurchase dispatches only the first outcome
     * it receives.
     */
    private var settlementDone = false
    /**
     * Set by beginReading and restoreProcessingOverlay; while false, key events get default
     * handling.
     */
    private var reading = false          // 是否处于读卡中
    /**
     * Once true, further key-downs are swallowed, and completeRead and onReadTimeout do nothing.
     */
    private var charging = false         // 已读到卡，正在扣款出货
    /**
     * Slot chosen when reading began; completeRead buys it, and stopReading and finishPurchase
     * clear it.
     */
    private var pendingCard: SlotCard? = null
    /** 当前售卖页的货道摘要，点击时按货道号查找。 */
    private var cards: List<SlotCard> = emptyList()
    /**
     * Incremented by each refresh; a background result whose token no longer matches is dropped.
     * For example, if refreshes 4 and 5 both finish, only the one holding 5 draws.
     */
    private var refreshToken = 0
    /**
     * Written from the io thread in refresh and on the UI thread in guardDeviceReady, hence
     * volatile; onCardClick rejects taps while it is false.
     */
    @Volatile private var deviceReady = false
    /**
     * Held as a single instance so onPause removes exactly the listener onResume added; readings
     * are moved to the UI thread via ui.
     */
    private val temperatureListener: (TemperatureMonitor.Reading) -> Unit =
        { reading -> ui { renderTemperature(reading) } }

    /**
     * Accumulates wedge keystrokes; it is reset whenever a reading session starts, stops, or is
     * replaced by the processing overlay.
     */
    private val keyBuffer = CardKeyBuffer()

    /**
     * Immutable UI snapshot of a Slot, built on the io thread, so rendering and click handling
     * never read the store.
     */
    private data class SlotCard(
        val channel: Int,
        val priceCents: Long,
        val available: Int,
        val stock: Int,
        val capacity: Int,
        val sellable: Boolean,
        val priced: Boolean,
        val status: SlotStatus,
    ) {
        // Label built from the channel alone; restoreProcessingOverlay builds the same label from
        // the in-flight sale's channel.
        val name: String get() = "货道 $channel"
    }

    companion object {
        /** 读卡等待超时。 */
        private const val READ_TIMEOUT_MS = 30_000L
        /** 读到卡号后显示卡号的时长，之后改为隐藏。 */
        const val CARD_HIDE_DELAY_MS = 5_000L
        private const val TAG = "StandbyActivity"
    }

    /**
     * Main-looper handler for the timeout and card-hide runnables; onDestroy clears everything
     * posted to it.
     */
    private val readHandler = Handler(Looper.getMainLooper())
    /**
     * A single instance, so removeCallbacks can cancel it before reposting or once a card is read.
     */
    private val readTimeout = Runnable {
        onReadTimeout()
    }
    /**
     * Also a single instance, so each new session or settlement can cancel a pending hide.
     */
    private val hideCard = Runnable {
        hideReadCard()
    }

    /** 读卡等待态遮罩。 */
    private lateinit var readingOverlay: View
    /**
     * Views inside readingOverlay; beginReading, completeRead and restoreProcessingOverlay each
     * set them for their own stage.
     */
    private lateinit var tvReadTitle: TextView
    private lateinit var tvReadStatus: TextView
    private lateinit var tvReadCard: TextView
    private lateinit var tvReadCardWarn: TextView
    private lateinit var tvReadSlot: TextView
    private lateinit var tvReadAmount: TextView
    private lateinit var pbRead: View
    /**
     * Every stage in this activity sets it to GONE.
     */
    private lateinit var btnReadRetry: View
    /**
     * Enabled only while waiting for a card; it is disabled and dimmed to 0.4 once charging.
     */
    private lateinit var btnReadCancel: View

    /**
     * Initializes the runtime before anything reads it and clears any recorded authorized kiosk
     * exit, then binds views. layout is loaded here so dispatchTouchEvent has a cabinet count
     * before the first refresh.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        VendingRuntime.init(applicationContext)
        KioskGuard.clearAuthorizedExit(this)
        setContentView(R.layout.activity_standby)
        applyImmersiveFlags()

        grid = findViewById(R.id.productGrid)
        tvHint = findViewById(R.id.tvHint)
        tvHardware = findViewById(R.id.tvHardware)
        tvTemperature = findViewById(R.id.tvTemperature)
        tvEmpty = findViewById(R.id.tvEmpty)
        tvContact = findViewById(R.id.tvContact)
        productScroll = findViewById(R.id.productScroll)
        cabinetBar = findViewById(R.id.cabinetBar)
        layout = CabinetConfig.load()
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(
                e1: MotionEvent?,
                e2: MotionEvent,
                velocityX: Float,
                velocityY: Float,
            ): Boolean {
                // Paging is off with a single cabinet or during a sale.
                if (layout.cabinets <= 1 || busy) return false
                // A fling may arrive without its down event; without a start point, travel can't
                // be measured.
                val start = e1 ?: return false
                val dx = e2.x - start.x
                // Requires at least 56 dp of horizontal travel and 350 px/s of horizontal speed;
                // on a 2.0-density screen, 56 dp is 112 px.
                if (abs(dx) < dpToPx(56f) || abs(velocityX) < 350f) return false
                // Horizontal speed must exceed 1.5 times vertical speed so list scrolling isn't
                // taken as paging; for example, vx 600 and vy 500 fails because 600 <= 750.
                if (abs(velocityX) <= abs(velocityY) * 1.5f) return false
                // A leftward swipe (negative dx) moves to the next cabinet; selectCabinet ignores
                // indices past either end.
                selectCabinet(if (dx < 0f) cabinetIndex + 1 else cabinetIndex - 1)
                return true
            }
        })

        // 等待态遮罩
        readingOverlay = findViewById(R.id.readingOverlay)
        tvReadTitle = findViewById(R.id.tvReadTitle)
        tvReadStatus = findViewById(R.id.tvReadStatus)
        tvReadCard = findViewById(R.id.tvReadCard)
        tvReadCardWarn = findViewById(R.id.tvReadCardWarn)
        tvReadSlot = findViewById(R.id.tvReadSlot)
        tvReadAmount = findViewById(R.id.tvReadAmount)
        pbRead = findViewById(R.id.pbRead)
        btnReadRetry = findViewById(R.id.btnReadRetry)
        btnReadCancel = findViewById(R.id.btnReadCancel)
        // Cancel takes effect only while no sale is registered in SaleGate.
        btnReadCancel.setOnClickListener { cancelReading() }

        val version = findViewById<TextView>(R.id.tvVersion)
        // Shows the version name and build time from BuildConfig through a format resource.
        version.text = getString(R.string.version_format, BuildConfig.VERSION_NAME, BuildConfig.BUILD_TIME)
        // 隐藏入口：长按版本号进入管理页。
        version.setOnLongClickListener {
            startActivity(Intent(this, RestockActivity::class.java))
            true
        }
    }

    /**
     * Starts the background service each time the activity becomes visible.
     */
    override fun onStart() {
        super.onStart()
        VendingService.start(this)
    }

    override fun onResume() {
        super.onResume()
        applyImmersiveFlags()
        enterLockTaskIfNeeded()
        // 交易在途时恢复处理中遮罩；空闲则收起
        if (SaleGate.isActive()) {
            // busy is set before the overlay is shown, so refresh below returns early and does not
            // redraw over the in-flight sale.
            busy = true
            restoreProcessingOverlay()
        } else if (!busy) {
            // Clears any waiting overlay left from before the pause, for example a session that
            // was interrupted.
            stopReading()
        }
        // 恢复 onPause 中移除的温度监听。
        VendingRuntime.temperature.addListener(temperatureListener)
        renderContact()
        // Redraws in case the slots or layout changed while away; it is skipped while busy.
        refresh()
    }

    override fun onPause() {
        // 离开前台时移除温度监听。
        VendingRuntime.temperature.removeListener(temperatureListener)
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applyImmersiveFlags()      // 回到前台重新进沉浸式
    }

    /** 从本地仓储读取货道，检查出货设备是否就绪，渲染当前货柜的商品卡。 */
    private fun refresh() {
        if (busy || isFinishing) return
        val token = ++refreshToken
        tvHardware.text = getString(R.string.sale_device_checking)
        layout = CabinetConfig.load()
        // Keeps the page valid if the cabinet count shrank; for example, index 3 with a new count
        // of 2 becomes 1.
        cabinetIndex = cabinetIndex.coerceIn(0, layout.cabinets - 1)
        VendingRuntime.io.execute {
            val loaded = runCatching { loadCards() }.getOrElse {
                Log.w(TAG, "读取货道失败", it)
                emptyList()
            }
            val ready = runCatching { VendingRuntime.dispenseReady() }.getOrDefault(false)
            deviceReady = ready
            runOnUiThread {
                // Drops results superseded by a newer refresh, or that arrive after the activity
                // began finishing.
                if (token != refreshToken || isFinishing) return@runOnUiThread
                renderCards(loaded)
                tvHardware.text = getString(
                    if (ready) R.string.sale_device_ready else R.string.sale_device_fault
                )
                tvHardware.setTextColor(
                    color(if (ready) R.color.buy_ok else R.color.buy_warn)
                )
                // While a sale runs, the hint belongs to setStatus and is not overwritten.
                if (!busy) {
                    tvHint.setText(
                        if (ready) R.string.standby_hint else R.string.sale_device_fault_hint
                    )
                }
            }
        }
    }

    /** 显示主管联系方式，点击拨号；未配置时隐藏。 */
    private fun renderContact() {
        val contact = AdminContact.configured()
        if (contact.isEmpty()) {
            tvContact.text = ""
            tvContact.setOnClickListener(null)
            tvContact.visibility = View.GONE
            return
        }
        tvContact.text = getString(R.string.sale_contact_format, AdminContact.display(contact))
        tvContact.visibility = View.VISIBLE
        tvContact.setOnClickListener {
            try {
                // When no activity handles the dial intent, startActivity throws and the catch
                // shows a toast instead.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(AdminContact.dialUri(contact))))
            } catch (_: Throwable) {
                Toast.makeText(this, R.string.sale_contact_no_dialer, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /** 有效读数显示温度；传感器故障或无读数时显示未知。 */
    private fun renderTemperature(reading: TemperatureMonitor.Reading?) {
        // Returns if onCreate has not yet bound the view.
        if (!::tvTemperature.isInitialized) return
        // A reading with sensorFault set is treated the same as no reading.
        val celsius = reading?.takeIf { !it.sensorFault }?.celsius
        if (celsius != null) {
            tvTemperature.text = getString(R.string.sale_temperature_format, TemperatureMonitor.fmt(celsius))
            tvTemperature.setTextColor(color(R.color.buy_text))
        } else {
            tvTemperature.text = getString(R.string.sale_temperature_unknown)
            tvTemperature.setTextColor(color(R.color.buy_text_muted))
        }
    }

    /** 只加载 SaleVisibility 判定为可见的货道，按货道排序。 */
    private fun loadCards(): List<SlotCard> {
        // Runs on the io thread; sorting by logicalChannel gives a stable order, so channels 12,
        // 3, 7 render as 3, 7, 12.
        return SaleVisibility.visible(VendingRuntime.store.slots())
            .sortedWith(compareBy<Slot> { it.logicalChannel })
            .map {
                SlotCard(
                    it.logicalChannel,
                    it.priceCents,
                    it.available,
                    it.stock,
                    it.capacity,
                    it.sellable,
                    it.priced,
                    it.status,
                )
            }
    }

    /**
     * Stores the snapshot used for click lookup, and hides the cabinet bar when there is one
     * cabinet or no visible slot at all.
     */
    private fun renderCards(list: List<SlotCard>) {
        cards = list
        val totalEmpty = list.isEmpty()
        tvEmpty.text = ""
        cabinetBar.visibility =
            if (layout.cabinets > 1 && !totalEmpty) View.VISIBLE else View.GONE
        if (totalEmpty) {
            renderEmptyState(getString(R.string.sale_empty))
        } else {
            renderCabinetPage()
        }
    }

    /**
     * Replaces the whole grid with one centered message padded 80 dp from the top.
     */
    private fun renderEmptyState(message: String) {
        grid.removeAllViews()
        grid.addView(TextView(this).apply {
            text = message
            setTextColor(color(R.color.buy_text_muted))
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(0, dpToPx(80f), 0, 0)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /** 把当前货柜的商品按 CabinetConfig 的布局渲染；交互细节由 StandbyActivity 注入。 */
    private fun renderCabinetPage() {
        // Width handed to the renderer is the screen width minus the grid padding; for example,
        // 1080 px with 24 px on each side gives 1032 px.
        val metrics = resources.displayMetrics
        val gridWidth = metrics.widthPixels - grid.paddingStart - grid.paddingEnd
        val display = cards
            .filter { layout.locationOf(it.channel)?.cabinet == cabinetIndex + 1 }
        if (display.isEmpty()) {
            renderEmptyState(getString(R.string.sale_cabinet_empty))
            // The bar is still drawn so the user can page away from an empty cabinet.
            if (layout.cabinets > 1) {
                SlotGridRenderer.renderCabinetBar(cabinetBar, layout, cabinetIndex, true, true, ::selectCabinet)
            }
            return
        }
        SlotGridRenderer.renderCabinet(
            grid,
            layout,
            cabinetIndex + 1,
            display.map {
                SlotGridRenderer.Item(it.channel, it.priceCents, it.priced, it.stock, it.capacity, it.available, it.status, it.sellable)
            },
            true,
            gridWidth,
            getString(R.string.sale_floor_empty),
            {
                // Unpriced slots show the unset-price text instead of a zero amount.
                if (it.priced) getString(R.string.sale_price_format, money(it.priceCents))
                else getString(R.string.sale_price_unset)
            },
            { getString(R.string.sale_stock_left, it.available) },
            { item -> cards.firstOrNull { it.channel == item.channel }?.let(::onCardClick) },
        )
        if (layout.cabinets > 1) {
            SlotGridRenderer.renderCabinetBar(cabinetBar, layout, cabinetIndex, true, true, ::selectCabinet)
        }
    }

    /** 切换到有效的货柜页，并做一个短暂的滑入动画。 */
    private fun selectCabinet(index: Int) {
        // Out-of-range and same-page requests are ignored, so the fling handler and the bar need
        // no bounds checks.
        if (index !in 0 until layout.cabinets || index == cabinetIndex) return
        val forward = index > cabinetIndex
        cabinetIndex = index
        productScroll.scrollTo(0, 0)
        renderCabinetPage()
        val width = resources.displayMetrics.widthPixels
        // The new page starts offset by 10% of the screen width on the side it comes from (108 px
        // on a 1080 px screen). It then slides to 0 over 170 ms while fading from 0.35 to 1.
        grid.translationX = if (forward) width * 0.1f else -width * 0.1f
        grid.alpha = 0.35f
        grid.animate().translationX(0f).alpha(1f).setDuration(170).start()
    }

    /** 可售商品 → 走读卡/录卡号状态机；不可售给个提示。 */
    private fun onCardClick(card: SlotCard) {
        // Uses the flag from the last check; startCardReading checks readiness again before
        // reading.
        if (!deviceReady) {
            Toast.makeText(this, R.string.sale_device_fault_hint, Toast.LENGTH_SHORT).show()
            return
        }
        if (!card.sellable) {
            Toast.makeText(
                this,
                when {
                    !card.priced -> R.string.sale_price_unset
                    card.status == SlotStatus.FAULT -> R.string.sale_status_fault
                    card.status == SlotStatus.OUT_OF_STOCK -> R.string.sale_status_out_of_stock
                    card.status == SlotStatus.SUSPENDED -> R.string.sale_status_suspended
                    else -> R.string.sale_sold_out
                },
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        startCardReading(card)
    }

    /** 多柜时把触摸事件交给手势检测，用于左右滑动切换货柜。 */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // The detector only observes events; each event still goes through normal dispatch, so
        // taps and scrolls keep working.
        if (!reading && !busy && layout.cabinets > 1) gestureDetector.onTouchEvent(event)
        return super.dispatchTouchEvent(event)
    }

    private fun startCardReading(card: SlotCard) {
        if (reading || SaleGate.isActive()) return   // 防重入：上一笔未结束不再开新会话
        if (!priceStillValid(card.channel)) {
            // 点击时重查售价，阻止无效价格进入刷卡与扣款。
            Toast.makeText(this, R.string.sale_not_purchasable, Toast.LENGTH_SHORT).show()
            // Redraws so the stale card reflects what the store now holds.
            refresh()
            return
        }
        // The check completes asynchronously, so the callback tests again in case a session began
        // meanwhile.
        guardDeviceReady {
            if (!reading && !SaleGate.isActive()) askCard(card)
        }
    }

    /** 用业务库确认售价仍有效。 */
    private fun priceStillValid(channel: Int): Boolean {
        // A missing slot, a read failure and a zero or negative price all count as invalid,
        // because each becomes a value not above 0.
        return runCatching { VendingRuntime.store.slot(channel)?.priceCents ?: 0L }
            .getOrDefault(0L) > 0L
    }

    /** 刷卡前在后台重新确认出货设备就绪。 */
    private fun guardDeviceReady(onReady: () -> Unit) {
        VendingRuntime.io.execute {
            val ready = runCatching { VendingRuntime.dispenseReady() }.getOrDefault(false)
            ui {
                // Updated on the UI thread so the next tap sees the fresh result.
                deviceReady = ready
                if (ready) {
                    onReady()
                } else {
                    Toast.makeText(this, R.string.sale_device_fault_hint, Toast.LENGTH_LONG).show()
                    refresh()
                }
            }
        }
    }

    /**
     * 自动读卡器直接下单；否则进入读卡等待态。
     */
    private fun askCard(card: SlotCard) {
        // An automatic reader gets an empty card number, which startPurchase passes unchanged to
        // cardReader.swipe.
        if (VendingRuntime.cardReader.automatic) {
            startPurchase(card, "")
        } else {
            beginReading(card)
        }
    }

    /** 进入读卡等待态。 */
    private fun beginReading(card: SlotCard) {
        if (SaleGate.isActive()) {          // 防重入兜底：已有在途交易直接显示处理中遮罩
            restoreProcessingOverlay()
            return
        }
        pendingCard = card
        keyBuffer.reset()
        reading = true
        charging = false
        // The earlier timeout is removed first so one session never holds two pending timeouts.
        readHandler.removeCallbacks(readTimeout)
        readHandler.postDelayed(readTimeout, READ_TIMEOUT_MS)

        tvReadTitle.setText(R.string.sale_read_title)
        tvReadStatus.setText(R.string.sale_read_waiting)
        tvReadCard.text = ""
        tvReadCard.setTextColor(color(R.color.buy_text))
        tvReadCardWarn.visibility = View.GONE
        tvReadSlot.text = card.name
        tvReadAmount.text = getString(R.string.sale_price_format, money(card.priceCents))
        pbRead.visibility = View.VISIBLE
        btnReadRetry.visibility = View.GONE
        btnReadCancel.isEnabled = true
        btnReadCancel.alpha = 1f
        readingOverlay.visibility = View.VISIBLE
        // Cancels a hide from an earlier session that would otherwise mask this session's card
        // text.
        readHandler.removeCallbacks(hideCard)

        // 读卡器以键盘输入卡号，不弹系统键盘
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(window.decorView.windowToken, 0)
    }

    /** 读卡器为键盘 wedge：键盘事件先到 dispatchKeyEvent，由这里累字符、Enter 定卡号。 */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Outside a reading session, keys get default handling; back then reaches onBackPressed,
        // which ignores it.
        if (!reading || isFinishing) return super.dispatchKeyEvent(event)
        // Volume keys keep their system behaviour even while reading.
        if (event.keyCode == KeyEvent.KEYCODE_VOLUME_UP || event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return super.dispatchKeyEvent(event)
        }
        // Only the first down event of a press counts; auto-repeats and up events are consumed
        // with no effect.
        val down = event.action == KeyEvent.ACTION_DOWN && event.repeatCount <= 0
        // After a card is taken, further scanner input is swallowed so it cannot start a second
        // read.
        if (down && charging) return true
        if (down) when (event.keyCode) {
            // The buffer decides whether Enter completes a number; on completion, peek supplies
            // the collected text to completeRead.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> keyBuffer.feedEnter().also {
                if (it == CardKeyBuffer.Feed.Complete) completeRead(keyBuffer.peek())
            }
            // Delete keys are ignored, so a partly read number can't be edited.
            KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_FORWARD_DEL -> Unit
            KeyEvent.KEYCODE_BACK -> cancelReading()
            else -> keyBuffer.feedChar(event.unicodeChar.toChar()).also {
                if (it == CardKeyBuffer.Feed.Complete) completeRead(keyBuffer.peek())
            }
        }
        // Every key reaching this point is consumed, so input during reading never goes to other
        // views.
        return true
    }

    /**
     * Moves from waiting to charging. It stops the timeout, disables cancel, shows the card number
     * and starts the purchase. An empty number or a second completion is ignored.
     */
    private fun completeRead(raw: String) {
        if (!reading || charging || raw.isEmpty()) return
        charging = true
        readHandler.removeCallbacks(readTimeout)

        tvReadTitle.setText(R.string.sale_read_detected)
        tvReadStatus.setText(R.string.sale_read_charging)
        tvReadCard.text = getString(R.string.sale_read_card, raw)
        // Non-digit content only shows a warning; the purchase still proceeds.
        tvReadCardWarn.visibility = if (raw.all { it.isDigit() }) View.GONE else View.VISIBLE
        pbRead.visibility = View.VISIBLE
        btnReadRetry.visibility = View.GONE
        btnReadCancel.isEnabled = false
        btnReadCancel.alpha = 0.4f
        readHandler.removeCallbacks(hideCard)
        // The number stays visible for CARD_HIDE_DELAY_MS (5 s) before hideReadCard replaces it
        // with the hidden text.
        readHandler.postDelayed(hideCard, CARD_HIDE_DELAY_MS)
        pendingCard?.let { startPurchase(it, raw) }
    }

    private fun hideReadCard() {
        // Does nothing once the session has ended, so a late hide can't touch an idle overlay.
        if (!isFinishing && reading) {
            tvReadCard.text = getString(R.string.sale_read_card_hidden)
            tvReadCard.setTextColor(color(R.color.buy_text_muted))
        }
    }

    /** 读卡等待超时：未读到卡时收起等待态并提示。 */
    private fun onReadTimeout() {
        // A timeout arriving after a card was read is ignored, because the purchase then owns the
        // overlay.
        if (!reading || charging) return
        stopReading()
        refresh()
        Toast.makeText(this, R.string.sale_read_timeout_back, Toast.LENGTH_SHORT).show()
    }

    /** 收起等待态，回到空闲主页。 */
    private fun stopReading() {
        // Never closes the overlay while a sale is registered, so the processing state stays on
        // screen.
        if (SaleGate.isActive()) return
        reading = false
        charging = false
        pendingCard = null
        readHandler.removeCallbacks(readTimeout)
        readHandler.removeCallbacks(hideCard)
        keyBuffer.reset()
        // Guarded in case the overlay view has not been bound yet.
        if (::readingOverlay.isInitialized) readingOverlay.visibility = View.GONE
    }

    /** 有在途交易时恢复处理中遮罩，禁止再次刷卡或取消。 */
    private fun restoreProcessingOverlay() {
        // Does nothing without a registered sale. reading and charging are set so keys are
        // swallowed and any timeout is ignored.
        val work = SaleGate.current() ?: return
        if (!::readingOverlay.isInitialized) return
        reading = true
        charging = true
        readHandler.removeCallbacks(readTimeout)
        readHandler.removeCallbacks(hideCard)
        keyBuffer.reset()
        readingOverlay.visibility = View.VISIBLE
        tvReadTitle.setText(R.string.sale_read_detected)
        tvReadStatus.setText(R.string.sale_processing_restore)
        // Card text comes from the registered sale; a blank number, as with an automatic reader,
        // shows neither a number nor a warning.
        tvReadCard.text = if (work.cardNo.isBlank()) "" else getString(R.string.sale_read_card, work.cardNo)
        tvReadCardWarn.visibility = if (work.cardNo.isBlank() || work.cardNo.all { it.isDigit() }) View.GONE else View.VISIBLE
        tvReadSlot.text = "货道 ${work.channel}"
        tvReadAmount.text = getString(R.string.sale_price_format, money(work.priceCents))
        pbRead.visibility = View.VISIBLE
        btnReadRetry.visibility = View.GONE
        btnReadCancel.isEnabled = false
        btnReadCancel.alpha = 0.4f
    }

    private fun cancelReading() {
        // Has no effect once a sale is registered, which matches the disabled cancel button.
        if (SaleGate.isActive()) return
        stopReading()
        setStatus(R.string.standby_hint)
    }

    override fun onDestroy() {
        // Removes pending timeout and hide callbacks so they never run against a destroyed
        // activity.
        readHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** 交易入口：登记在途交易后，在后台确认设备、读卡、下单并出货。 */
    private fun startPurchase(card: SlotCard, cardNo: String) {
        // busy rejects a second purchase from this activity; SaleGate.begin refusing means a sale
        // is already registered.
        if (busy) return
        if (!SaleGate.begin(card.channel, card.priceCents, cardNo)) {
            Log.w(TAG, "已有交易在途，忽略本次刷卡 channel=${card.channel}")
            restoreProcessingOverlay()
            return
        }
        // Cleared here so the coming finishPurchase is accepted exactly once.
        settlementDone = false
        busy = true
        setStatus(R.string.sale_ordering)
        // Everything below runs on the io thread; screen updates go through ui or finishPurchase.
        VendingRuntime.io.execute {
            try {
                // 下单前再次确认出货设备就绪。
                val ready = runCatching { VendingRuntime.dispenseReady() }.getOrDefault(false)
                if (!ready) {
                    // Failures before ordering pass "-" as the order id and state because no order
                    // exists yet.
                    finishPurchase(SaleOutcome(false, getString(R.string.sale_device_fault_hint), card, "-", "-", cardNo))
                    return@execute
                }
                // Any exception from swipe becomes null and ends the sale as a read failure.
                val swipe = runCatching { VendingRuntime.cardReader.swipe(cardNo) }
                    .getOrNull()
                if (swipe == null) {
                    finishPurchase(
                        SaleOutcome(
                            false,
                            "读卡失败，请重试",
                            card,
                            "-",
                            "-",
                            cardNo,
                        )
                    )
                    return@execute
                }
                // The engine receives the card hash produced by swipe, not the raw card number.
                val r = VendingRuntime.engine.purchase(
                    swipe.cardNoHash,
                    card.channel,
                )
                if (r is PurchaseResult.Rejected) {
                    finishPurchase(
                        SaleOutcome(
                            false,
                            r.message,
                            card,
                            "-",
                            "-",
                            cardNo,
                        )
                    )
                    return@execute
                }
                if (r !is PurchaseResult.Ok) return@execute   // 已下单
                var order = r.order
                ui {
                    setStatus(R.string.sale_dispensing)
                    tvReadStatus.setText(R.string.sale_dispensing)
                }
                // An exception from dispense becomes a FAILED outcome, so the order is still
                // settled below.
                val out = run {
                    try {
                        VendingRuntime.dispense(card.channel)
                    } catch (t: Throwable) {
                        DispenseOutcome(
                            ok = false,
                            message = "出货异常：${t.message ?: t.javaClass.simpleName}",
                            kind = DispenseKind.FAILED,
                        )
                    }
                }

                // COMPLETED captures the hold. UNCONFIRMED is not treated as a failure and leaves
                // the order in dispensing state for recovery. NOT_DISPENSED and FAILED both refund.
                val later = when (out.kind) {
                    DispenseKind.COMPLETED -> VendingRuntime.engine.dispense(order.id) { true }
                    // No settlement call is made, so later stays null and the result shows the
                    // order state returned by purchase.
                    DispenseKind.UNCONFIRMED -> null
                    DispenseKind.NOT_DISPENSED, DispenseKind.FAILED ->
                        VendingRuntime.engine.dispense(order.id) { false }
                }
                // Only FAILED marks the channel as faulty; an error while marking is swallowed so
                // the result is still dispatched.
                if (out.kind == DispenseKind.FAILED) {
                    runCatching {
                        VendingRuntime.slotMaintenance.markFault(
                            card.channel,
                            out.message,
                        )
                    }
                }
                // Uses the settled order when the engine returned Ok, so the result screen shows
                // its updated state.
                order = (later as? PurchaseResult.Ok)?.order ?: order
                finishPurchase(
                    SaleOutcome(
                        out.ok,
                        out.message,
                        card,
                        order.id,
                        order.state.name,
                        cardNo,
                    )
                )
            } catch (t: Throwable) {
                // Any unexpected error still reaches finishPurchase, so SaleGate is ended and
                // input unlocks.
                Log.e(TAG, "交易处理异常", t)
                finishPurchase(
                    SaleOutcome(
                        false,
                        "交易处理异常，已取消扣款：${t.message ?: t.javaClass.simpleName}",
                        card,
                        "-",
                        "FAILED",
                        cardNo,
                    )
                )
            }
        }
    }

    /**
     * 单次交易唯一的结果派发点；settlementDone 保证只结算一次。
     */
    private fun finishPurchase(outcome: SaleOutcome) {
        // Posts to the UI thread whatever the caller's thread, so flags and views are only changed
        // there. It ends SaleGate, clears every flag and callback, then starts the result screen
        // from applicationContext.
        runOnUiThread {
            if (settlementDone) return@runOnUiThread
            settlementDone = true
            SaleGate.end()
            busy = false
            reading = false
            charging = false
            pendingCard = null
            readHandler.removeCallbacks(readTimeout)
            readHandler.removeCallbacks(hideCard)
            keyBuffer.reset()
            // View updates are skipped once the activity is destroyed, but the gate, flags and
            // result screen are still handled.
            if (!isDestroyed) {
                readingOverlay.visibility = View.GONE
                setStatus(
                    if (outcome.success) R.string.sale_result_success else R.string.sale_result_failed
                )
            }
            SaleResultActivity.start(
                applicationContext,
                outcome.success,
                outcome.message,
                outcome.card.name,
                outcome.card.priceCents,
                outcome.orderId,
                outcome.state,
                outcome.cardNo,
            )
            // Redraws the page so stock and status reflect the finished sale.
            if (!isDestroyed) refresh()
        }
    }

    private data class SaleOutcome(
        val success: Boolean,
        val message: String,
        val card: SlotCard,
        val orderId: String,
        val state: String,
        val cardNo: String,
    )

    private fun setStatus(resId: Int) { tvHint.text = getString(resId) }

    /**
     * Unlike finishPurchase, blocks posted here are dropped once the activity is finishing.
     */
    private fun ui(block: () -> Unit) { runOnUiThread { if (!isFinishing) block() } }

    /**
     * Splits cents into units and two-digit cents; for example, 1505 becomes 15.05 and 7 becomes
     * 0.07.
     */
    private fun money(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

    private fun color(resId: Int) = resources.getColor(resId)

    private fun dpToPx(dp: Float): Int =
        (dp * resources.displayMetrics.density).toInt()

    /**
     * 沉浸式 + 屏幕常亮 + 唤醒。
     */
    private fun applyImmersiveFlags() {
        // Runs in onCreate, onResume and on regained focus so the flags survive dialogs and
        // returns.
        @Suppress("DEPRECATION")
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            statusBarColor = color(R.color.buy_surface)
            navigationBarColor = color(R.color.buy_surface)
            // API 27 and above use the window methods; older versions use the equivalent window
            // flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            // Only the light-bar flags are set, and the assignment replaces any systemUiVisibility
            // flags set earlier.
            decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M } ?: 0
                ) or (
                View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O } ?: 0
                )
        }
    }

    /**
     * 开启 KIOSK_LOCK_TASK 且本应用为 device owner 时，进入 lock task。
     */
    private fun enterLockTaskIfNeeded() {
        if (!AppConfig.bool(AppConfig.Key.KIOSK_LOCK_TASK)) return
        try {
            val dpm = getSystemService(DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            // Without device-owner rights, starting lock task would ask the user to confirm screen
            // pinning, so it is skipped.
            if (dpm == null || !dpm.isDeviceOwnerApp(packageName)) {
                Log.i(TAG, "非 device owner，跳过 lockTask（避免屏幕固定确认框）")
                return
            }
            val am = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return
            // Skipped when already locked, since onResume calls this on every return.
            if (!am.isInLockTask()) startLockTask()
        } catch (t: Throwable) {
            // Any failure is logged and the screen stays in its normal full-screen state.
            Log.w(TAG, "startLockTask 失败，降级为普通全屏", t)
        }
    }

    /** isInLockTaskMode 在 API 23 弃用，按版本分支。 */
    @Suppress("DEPRECATION")
    private fun ActivityManager.isInLockTask(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
        } else {
            isInLockTaskMode
        }

    /** 待机主界面不因普通返回退出到 Launcher。 */
    @Deprecated("Kiosk 基线下返回键一律吞掉")
    override fun onBackPressed() { /* 不处理：不退出待机界面 */ }
}
