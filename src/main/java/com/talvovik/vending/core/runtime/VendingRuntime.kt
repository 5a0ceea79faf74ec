/*
 * Holds one process-wide set of vending services and the hardware bus behind them, each built
 * lazily on first access from the application context that init stores. Because of that, init must
 * run before any lazy property or hardware call reads the context. All services share one store,
 * and the same hasher and account service are passed into the card, member and engine layers. The
 * hardware registry is opened under a lock, and a failed open is recorded as text rather than
 * thrown. While a dispense runs, a busy flag makes the temperature monitor's register access
 * return null, so its polling does not interleave with dispense commands on the bus.
 */
package com.talvovik.vending.core.runtime

import android.content.Context
import com.talvovik.vending.business.account.AccountService
import com.talvovik.vending.business.account.CardHasher
import com.talvovik.vending.business.account.CardReader
import com.talvovik.vending.business.account.CardService
import com.talvovik.vending.business.account.SimulatedCardReader
import com.talvovik.vending.business.inventory.CabinetRemapService
import com.talvovik.vending.business.inventory.InventoryService
import com.talvovik.vending.business.inventory.MaintenanceService
import com.talvovik.vending.business.inventory.SlotBootstrapService
import com.talvovik.vending.business.inventory.SlotSelfTestService
import com.talvovik.vending.business.member.MemberService
import com.talvovik.vending.business.model.Order
import com.talvovik.vending.business.order.OrderRecoveryService
import com.talvovik.vending.business.order.VendingEngine
import com.talvovik.vending.business.store.VendingStore
import com.talvovik.vending.core.config.AppConfig
import com.talvovik.vending.core.config.DeviceSecret
import com.talvovik.vending.data.OrderMonthFiles
import com.talvovik.vending.data.SqliteVendingStore
import com.talvovik.vending.data.VendingDb
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.hardware.hal.BoardDefaults
import com.talvovik.vending.hardware.hal.DispenseKind
import com.talvovik.vending.hardware.hal.DispenseOutcome
import com.talvovik.vending.hardware.hal.DispenseTiming
import com.talvovik.vending.hardware.hal.HardwareProbe
import com.talvovik.vending.hardware.hal.HardwareRegistry
import com.talvovik.vending.hardware.hal.RegisterAccess
import com.talvovik.vending.hardware.hal.ScannedBusOpener
import com.talvovik.vending.hardware.temperature.TemperatureMonitor
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 进程级单例：只把引擎和库实例化一次，UI 与后台任务共享。
 */
object VendingRuntime {

    /**
     * Assigned only in init. Reading it earlier, for example through any lazy property, throws
     * because it is a lateinit property.
     */
    private lateinit var appContext: Context

    /**
     * 全机数据库单线程执行器。
     */
    val io: ExecutorService by lazy {
        // A single worker means database tasks submitted here run one at a time, in the order they
        // were submitted.
        Executors.newSingleThreadExecutor { r -> Thread(r, "vem-db-io") }
    }

    val orderFiles: OrderMonthFiles by lazy { OrderMonthFiles(File(appContext.filesDir, OrderMonthFiles.DIR_NAME)) }
    /**
     * The store is built over orderFiles, so the first access to store also forces orderFiles and
     * therefore needs appContext.
     */
    val store: VendingStore by lazy { SqliteVendingStore(VendingDb(appContext), orderFiles) }
    /**
     * Card, member and card-reader services all receive this one instance, so they hash with the
     * same device secret.
     */
    val hasher: CardHasher by lazy { CardHasher(DeviceSecret.load(appContext)) }
    val accounts: AccountService by lazy { AccountService(store) }
    val cards: CardService by lazy { CardService(store, hasher, accounts) }
    val inventory: InventoryService by lazy { InventoryService(store) }
    val engine: VendingEngine by lazy { VendingEngine(store, inventory, accounts) }
    val orderRecovery: OrderRecoveryService by lazy { OrderRecoveryService(store) }
    val members: MemberService by lazy { MemberService(store, hasher, accounts, cards) }
    val slotMaintenance: MaintenanceService by lazy { MaintenanceService(store, inventory) }
    val slotBootstrap: SlotBootstrapService by lazy { SlotBootstrapService(store) }
    val cabinetRemap: CabinetRemapService by lazy { CabinetRemapService(store) }
    val slotSelfTest: SlotSelfTestService by lazy { SlotSelfTestService(store, slotMaintenance) }
    /** 出货进行中置忙（[dispenseBusy]）时不拿总线，防与控温轮询交错互毁应答。 */
    val temperature: TemperatureMonitor by lazy {
        // The lambda checks dispenseBusy on each call, so every poll sees the flag as it is at
        // that moment and gets null while a dispense is in progress.
        TemperatureMonitor(registerAccess = { if (dispenseBusy) null else registerAccess() })
    }

    /**
     * 进程级硬件登记表：按驱动板配置打开总线并探测。
     *
     * 懒加载且缓存。
     * 拿不到硬件不抛异常：返回 null 并把原因记下，由 [hardwareProblemText] 对外显示。
     * 不在 init 里预热，首次使用时才打开。
     */
    @Volatile private var hardware: HardwareRegistry? = null
    @Volatile private var hardwareProblem: String? = null
    /**
     * Marks that an open was attempted, so a failed open is not repeated on every call. It stays
     * set until reopenHardware, dispenseReady or selfTestDispense clears it.
     */
    @Volatile private var hardwareTried: Boolean = false

    /** 模拟读卡器。 */
    val cardReader: CardReader by lazy { SimulatedCardReader(hasher) }

    fun init(context: Context) {
        appContext = context.applicationContext
        AppConfig.init(appContext)
        // Starting the monitor here forces it after appContext is set, since its register access
        // reaches hardwareOrOpen, which reads the context.
        temperature.start()
    }

    /** 硬件问题描述（如总线打开失败）；null 表示硬件可用。 */
    val hardwareProblemText: String?
        get() = hardwareProblem

    /** 取进程级硬件登记表；首次调用打开总线。返回 null 表示打不开（原因见 [hardwareProblemText]）。 */
    @Synchronized   // 控温轮询与界面同时首次调用时只打开一次总线
    fun hardwareOrOpen(): HardwareRegistry? {
        hardware?.let { return it }
        // After a failed attempt this returns null at once, and hardwareProblemText keeps the
        // earlier reason.
        if (hardwareTried) return null
        // Set before any step that can fail, so both the missing-config path and the exception
        // path count as tried.
        hardwareTried = true
        // 首次安装：串口节点在而无配置时写入默认板配置。
        BoardDefaults.seedIfMissing(appContext)
        // 未保存整机配置则不打开硬件。
        val address = BoardConfigStore(appContext).load()
        if (address == null) {
            hardwareProblem = "未配置驱动板（请在「专业调试」→ 串口与驱动板保存整机配置）"
            return null
        }
        val reg = try {
            // 按整机配置的校验位扫描打开总线，再据配置注册各板。
            HardwareProbe.start(address, ScannedBusOpener(appContext, parity = address.model.parity))
        } catch (t: Throwable) {
            hardwareProblem = "打开串口失败：${t.message ?: t.javaClass.simpleName}"
            return null
        }
        hardware = reg
        // 硬件问题：配置错误，或列出未通过校验的板。
        hardwareProblem = reg.configError
            ?: reg.boards().filter { !it.canDispense }
                .joinToString("；") { "板 ${it.boardId}：${it.lastError ?: "未通过校验"}" }
                .ifBlank { null }
        return reg
    }

    /** 重开总线并重探测（先关旧总线）。 */
    @Synchronized
    fun reopenHardware(): HardwareRegistry? {
        // The old bus is closed before the reference is dropped, so it is released before
        // hardwareOrOpen opens a new one.
        hardware?.close()
        hardware = null
        hardwareTried = false
        hardwareProblem = null
        return hardwareOrOpen()
    }

    /** 驱动板 1 的寄存器访问（控温用）。 */
    fun registerAccess(): RegisterAccess? = hardwareOrOpen()?.registers(1)

    /** 有驱动板校验通过 → 可发起出货。 */
    fun dispenseReady(): Boolean {
        // When no registry is cached, the flag is cleared to force a fresh open attempt, even
        // after an earlier failure. The result is true only if at least one board can dispense.
        if (hardware == null) { hardwareTried = false; hardwareOrOpen() }
        return hardware?.boards()?.any { it.canDispense } == true
    }

    /** 出货：先确认硬件可用，再经总线发指令。返回成败与原因。 */
    fun dispense(logicalChannel: Int): DispenseOutcome {
        // The missing-registry case and the no-usable-board case both return the same
        // NOT_DISPENSED outcome without touching the bus.
        val registry = hardwareOrOpen() ?: return DispenseOutcome(false, "设备故障，未执行出货", kind = DispenseKind.NOT_DISPENSED)
        if (registry.boards().none { it.canDispense }) return DispenseOutcome(false, "设备故障，未执行出货", kind = DispenseKind.NOT_DISPENSED)
        return runDispense(registry, logicalChannel)
    }

    /** 出货时序参数：监视超时（5–180 秒）+ 停稳延时（0–30 秒）。 */
    fun dispenseTiming(): DispenseTiming = DispenseTiming(
        totalTimeoutMs = AppConfig.int(AppConfig.Key.DISPENSE_TIMEOUT_SEC).coerceIn(5, 180) * 1000L,
        settleWindowMs = AppConfig.int(AppConfig.Key.DISPENSE_SETTLE_SEC).coerceIn(0, 30) * 1000L,
    )

    /** 出货中标志：置位时温度轮询不拿总线，避免与出货指令交错互毁。 */
    @Volatile private var dispenseBusy: Boolean = false

    /** 按订单号取订单。 */
    fun order(orderId: String): Order? = store.order(orderId)

    /**
     * 测试出货：直接经总线出货，不建订单、不扣库存，只走 [runDispense]。
     * 总线未打开时先重试打开。
     */
    fun selfTestDispense(logicalChannel: Int): DispenseOutcome {
        // A cached registry is used as it is, with no retry. The reason falls back to a fixed
        // message when no problem text was recorded.
        val registry = hardware ?: run { hardwareTried = false; hardwareOrOpen() }
            ?: return DispenseOutcome(false, hardwareProblem ?: "串口未打开：没有可用的串口设备")
        // 驱动板配置无效拒绝测试出货。
        registry.configError?.let { return DispenseOutcome(false, "驱动板配置无效：$it") }
        val usable = registry.boards().any { it.canDispense }
        if (!usable) {
            // Lists every board, since none of them can dispense. An empty board list yields the
            // "未检测到驱动板" placeholder instead.
            val detail = registry.boards()
                .joinToString("；") { "板 ${it.boardId}：${it.lastError ?: "未通过校验"}" }
                .ifBlank { "未检测到驱动板" }
            return DispenseOutcome(false, "驱动板无响应：$detail")
        }
        return runDispense(registry, logicalChannel)
    }

    /** 出货期间置忙，结束撤忙。业务出货与测试出货共用。 */
    private fun runDispense(registry: HardwareRegistry, logicalChannel: Int): DispenseOutcome {
        // The flag is set before the command and cleared in finally, so an exception from the
        // registry still lets temperature polling use the bus again.
        dispenseBusy = true
        return try {
            registry.dispense(logicalChannel, dispenseTiming())
        } finally {
            dispenseBusy = false
        }
    }
}
