/*
 * Checks which cabinets have a live driver board and reports why the others don't. `detect` loads
 * the stored board config and gives `simulate` a chance to return early. Otherwise it reopens the
 * hardware through `VendingRuntime` and runs one `verifyAll` pass. It then matches each cabinet to
 * a board with `resolve` and turns the per-board outcomes into `CabinetProbe` rows. A summary
 * `problem` then decides whether `Result.canFormat` allows formatting.
 */
package com.talvovik.vending.business.inventory

import android.content.Context
import com.talvovik.vending.core.runtime.VendingRuntime
import com.talvovik.vending.hardware.hal.BoardConfigSet
import com.talvovik.vending.hardware.hal.BoardConfigStore
import com.talvovik.vending.hardware.hal.BoardEntry

/**
 * 串口与驱动板检测。
 *
 * 能力：
 * 1. 启动驱动板串口，依次校验每张板是否在线
 * 2. 从板配置解析 "第 N 柜 ↔ 站号 / 板序号"
 * 3. 给出逐柜的在线 / 离线状态与离线原因
 */
object BoardDetectionService {

    /** 单个柜子的探测结果 */
    data class CabinetProbe(
        val cabinet: Int,
        val station: Int?,      // 站号；null = 未配置
        val boardId: Int?,      // 板序号；null = 未配置
        val detected: Boolean,
        val channels: Int,
        val note: String,       // 检测说明或离线原因
    )

    data class Result(
        val serialOk: Boolean,
        val serialNote: String,
        val boardTotal: Int,
        val boardOnline: Int,
        val probes: List<CabinetProbe>,
        val simulated: Boolean,  // 是否处于演示（未接真串口）
        val problem: String?,    // 格式化前需先处理的问题；null 表示没有问题
    ) {
        val detectedCabinets: Set<Int> get() = probes.filter { it.detected }.map { it.cabinet }.toSet()
        /**
         * In the real-serial path `problem` is null exactly when some cabinet is online, so this
         * reduces to "at least one cabinet detected" there.
         */
        val canFormat: Boolean get() = problem == null && probes.any { it.detected }
    }

    /**
     * 逐柜检测驱动板：按柜号解析对应的板，再用逐板校验的结果判定是否在线。
     */
    fun detect(context: Context, cabinets: Int): Result {
        val config = BoardConfigStore(context).load()
        simulate(config, cabinets)?.let { return it }

        // ── 真实串口检测 ──────────────────────────────────────────────
        val hardware = VendingRuntime.reopenHardware()
        // Without hardware, every cabinet gets an offline probe. `boardTotal` falls back to the
        // stored config's size, or 0 when that config is null.
        if (hardware == null) {
            val reason = VendingRuntime.hardwareProblemText ?: "串口未打开或未检测到驱动板"
            return Result(
                serialOk = false,
                serialNote = reason,
                boardTotal = config?.boards?.size ?: 0,
                boardOnline = 0,
                probes = (1..cabinets).map { CabinetProbe(it, null, null, false, 0, "串口未就绪，无法检测") },
                simulated = false,
                problem = VendingRuntime.hardwareProblemText ?: "串口未打开或未检测到驱动板",
            )
        }

        val health = hardware.verifyAll()  // boardId -> 校验结果
        val boards = hardware.config.boards
        // Mapping uses the boards of the reopened hardware's config, not the config loaded from
        // `BoardConfigStore` above.
        val boardByCabinet = resolve(boards, cabinets)
        val probes = (1..cabinets).map { cabinet ->
            val entry = boardByCabinet[cabinet]
            if (entry == null) {
                CabinetProbe(cabinet, null, null, false, 0, "未配置该柜的驱动板")
            } else {
                val outcome = health[entry.boardId]
                // A board missing from the `verifyAll` map counts as offline, with the generic
                // no-response note.
                val alive = outcome?.ok == true
                val note = when {
                    alive -> "检测到"
                    else -> outcome?.message ?: "驱动板无应答"
                }
                // Channels are reported only for online boards; offline or unmatched cabinets
                // carry 0.
                CabinetProbe(cabinet, entry.slaveId, entry.boardId, alive, if (alive) entry.slotCount else 0, note)
            }
        }

        val online = probes.count { it.detected }
        // One online cabinet is enough to clear the problem, even if other cabinets are offline.
        val problem = when {
            online > 0 -> null
            boards.isEmpty() -> "未配置驱动板，请先在「专业调试」→ 串口与驱动板里配置"
            else -> {
                // Lists every probe, including unconfigured cabinets, which show station "-".
                val failed = probes.joinToString("；") { "站号 ${it.station ?: "-"} ${it.note}" }
                "驱动板无应答：$failed"
            }
        }
        return Result(
            serialOk = true,
            serialNote = "串口已连接，逐板校验完成",
            boardTotal = boards.size,
            boardOnline = online,
            probes = probes,
            simulated = false,
            problem = problem,
        )
    }

    /**
     * 把板配置解析成 "柜号 → 板"。
     *
     * 先按站号精确匹配；未命中的柜再按板序号等于柜号匹配，找不到则记为 null。
     * 同一张板（按板序号）只分配给一个柜。
     */
    internal fun resolve(boards: List<BoardEntry>, cabinets: Int): Map<Int, BoardEntry?> {
        // Holds board IDs already assigned, so a board matched by station in pass one can't be
        // reused by ID in pass two.
        val taken = LinkedHashSet<Int>()           // 已占用的板序号
        val result = LinkedHashMap<Int, BoardEntry?>()
        for (cabinet in 1..cabinets) {
            // If several boards share a station, the first unassigned one in list order wins.
            val exact = boards.firstOrNull { it.slaveId == cabinet && it.boardId !in taken }
            if (exact != null) {
                result[cabinet] = exact
                taken += exact.boardId
            }
        }
        // 再补没被站号命中的柜：按板序号匹配
        for (cabinet in 1..cabinets) {
            if (cabinet !in result) {
                val byId = boards.firstOrNull { it.boardId == cabinet && it.boardId !in taken }
                // Unmatched cabinets still get a null entry, so the map has a key for each cabinet
                // from 1 to `cabinets`. Example: boards (station 2, id 1) and (station 5, id 2)
                // with 3 cabinets give cabinet 2 → board id 1. Cabinet 1 gets null because id 1 is
                // taken, and cabinet 3 gets null.
                result[cabinet] = byId
                if (byId != null) taken += byId.boardId
            }
        }
        return result
    }

    private fun simulate(config: BoardConfigSet?, cabinets: Int): Result? = null  // 无模拟结果时直接走真串口分支
}
