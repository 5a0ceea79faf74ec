/*
 * Connects configured boards to opened buses, maps logical channels to a board and local channel,
 * reports whether each channel can dispense and why not, and runs the dispense polling loop. The
 * factory functions build the immutable maps once. slotStatus is the shared gate that readChannel
 * and dispense consult before touching a BoardLink. Live board health comes from each BoardLink,
 * so answers change as links update it. dispense sends a start command, polls one channel, and
 * sorts the result into a DispenseKind; unconfirmed builds the wording when no trusted signal
 * arrives. close shuts every bus.
 */
package com.talvovik.vending.hardware.hal

import com.talvovik.vending.hardware.protocol.BoardProfile

/**
 * 硬件注册表。
 *
 * 它持有每块板的 [BoardLink] 与逻辑货道映射，对外提供：校验、读状态、出货，
 * 并把板的"不可出货"状态翻译为可读原因。
 */
class HardwareRegistry private constructor(
    val config: BoardConfigSet,
    private val buses: Map<String, BusManager>,
    private val links: Map<Int, BoardLink>,
    private val busErrors: Map<String, String>,
    val channelMap: ChannelMap,
    /** 非空表示配置级致命错误，全机因此不可出货 */
    val configError: String?,
) {
    /** 自检：逐板校验，返回 板号→结果 */
    fun verifyAll(): Map<Int, ProbeOutcome> {
        // LinkedHashMap keeps the order of links, which create fills in config.boards order, so
        // results come out in configuration order.
        val results = LinkedHashMap<Int, ProbeOutcome>(links.size)
        for ((boardId, link) in links) {
            results[boardId] = link.verify()
        }
        return results
    }

    /** 所有板健康快照，按板号排序 */
    fun boards(): List<BoardHealth> = links.values.map { it.health }.sortedBy { it.boardId }

    /** 指定板的健康快照，没接入则 null */
    fun healthOf(boardId: Int): BoardHealth? = links[boardId]?.health

    /** 逻辑货道当前能否出货，及不能出货的原因（供售货逻辑锁定/提示） */
    fun slotStatus(logicalChannel: Int): SlotStatus {
        // A configuration-level error overrides every other check, so an unbound registry gives
        // the same reason for every channel.
        configError?.let { return SlotStatus(false, it) }
        val binding = channelMap.bindingFor(logicalChannel)
            ?: return SlotStatus(false, "逻辑货道 $logicalChannel 未映射到任何板卡")
        // Links are built only from config.boards whose bus was opened, so a missing link means
        // either the board is not configured or its bus is absent.
        val link = links[binding.boardId]
            ?: run {
                // 没接入：区分"总线开不了"和"开了但单板没应答"
                val board = config.boards.firstOrNull { it.boardId == binding.boardId }
                    ?: return SlotStatus(false, "板 ${binding.boardId} 未配置")
                // A recorded bus error explains the absence more precisely than the generic "not
                // connected" text with the slave id.
                val busError = busErrors[board.busKey]
                return if (busError != null) SlotStatus(false, busError)
                else SlotStatus(false, "板 ${board.boardId} 未接入（站号 ${board.slaveId}）")
            }
        val health = link.health
        if (!health.canDispense) {
            val reason = when (health.state) {
                BoardHealthState.UNVERIFIED -> "板 ${binding.boardId} 尚未校验"
                BoardHealthState.OFFLINE -> health.lastError ?: "板 ${binding.boardId} 通信异常"
                BoardHealthState.ONLINE -> ""
            }
            return SlotStatus(false, reason)
        }
        // Even a board whose health allows dispensing is blocked while its bus has a recorded
        // error.
        val busError = busErrors[link.entry.busKey]
        if (busError != null) return SlotStatus(false, busError)
        return SlotStatus(true, null)
    }

    /** 读逻辑货道状态；不可用时返回带原因的占位状态 */
    fun readChannel(logicalChannel: Int): ChannelState {
        val status = slotStatus(logicalChannel)
        val binding = channelMap.bindingFor(logicalChannel)
        if (status.available && binding != null) {
            // getValue cannot throw here, because available is true only after the link lookup in
            // slotStatus succeeded.
            return links.getValue(binding.boardId).readChannel(binding.localChannel)
        }
        // When there is no binding, -1 fills the board and local channel fields and the status
        // reason goes into error.
        return ChannelState(
            binding?.boardId ?: -1,
            binding?.localChannel ?: -1,
            false,
            "不可用",
            error = status.reason,
        )
    }

    /**
     * 通用出货：下发启动→轮询本路货道状态→判定出货结果。
     * 整个轮询过程只盯本路货道，不并发读其它货道。
     *
     * 结果分三类，语义必须区分——*未确认 ≠ 出货失败*：
     * - [DispenseKind.COMPLETED]：收到结束码，或读到空闲码，或主窗口后同一空闲码连续≥阈值触发静止判定。
     *   判定出货完成。
     * - [DispenseKind.FAILED]：驱动板明确报故障（`fault=true`）。
     * - [DispenseKind.NOT_DISPENSED]：启动前被拒（配置/映射/板不可用）或启动被拒，电机未转。
     * - [DispenseKind.UNCONFIRMED]：全程读不到有效应答 / 一直报运转中 / 状态不稳。
     *   **不等于出货失败**，电机可能仍在转或已出货。
     *
     * @param logicalChannel 逻辑货道号
     * @param timing 轮询/判定时序参数
     * @param sleeper 轮询间隔休眠，单测可注入空实现
     */
    fun dispense(
        logicalChannel: Int,
        timing: DispenseTiming = DispenseTiming(),
        sleeper: (Long) -> Unit = { Thread.sleep(it) },
    ): DispenseOutcome {
        configError?.let { return DispenseOutcome(false, it, kind = DispenseKind.NOT_DISPENSED) }
        val binding = channelMap.bindingFor(logicalChannel)
            ?: return DispenseOutcome(false, "逻辑货道 $logicalChannel 未映射到任何驱动板", kind = DispenseKind.NOT_DISPENSED)
        val link = links[binding.boardId]
            ?: return DispenseOutcome(false, "板 ${binding.boardId} 未接入", kind = DispenseKind.NOT_DISPENSED)
        // Reached only with a link present, this adds the health and bus-error reasons that the
        // cheaper checks above do not cover.
        val blocked = slotStatus(logicalChannel)
        if (!blocked.available) return DispenseOutcome(false, blocked.reason ?: "货道不可售", kind = DispenseKind.NOT_DISPENSED)

        val profile = config.model.profile
        val local = binding.localChannel
        val timeoutMs = timing.responseTimeoutMs

        val kick = link.startChannel(local, timeoutMs)
        // A rejected start means the motor was never commanded, so this is NOT_DISPENSED rather
        // than FAILED or UNCONFIRMED.
        if (!kick.accepted) {
            return DispenseOutcome(
                false, "启动失败：${kick.message}",
                kind = DispenseKind.NOT_DISPENSED,
            )
        }

        // These locals are shared with the nested helpers below; observedStatuses is capped at
        // MAX_OBSERVED entries.
        val observedStatuses = mutableListOf<Int>()
        var goodReads = 0
        var sawRunning = false
        var lastGood: ChannelState? = null
        var lastError: String? = null
        var codeStreak = 0
        var lastCode: Int? = null
        var consecutiveReadFailures = 0

        // 登记一次状态码：留存观测序列（有上限），并累计同一状态码的连续次数
        fun record(code: Int?) {
            // Null codes are ignored and leave the streak untouched. For example, codes 0, 0, 3
            // give a streak of 2 and then reset it to 1.
            if (code == null) return
            if (observedStatuses.size < MAX_OBSERVED) observedStatuses.add(code)
            if (code == lastCode) codeStreak++ else {
                lastCode = code
                codeStreak = 1
            }
        }

        fun elapsedMs(start: Long): Long = (System.nanoTime() - start) / 1_000_000

        // 判定出货完成（收到结束码或静止判定）
        fun completed(code: Int?, silent: Boolean): DispenseOutcome {
            // Every completion path sends finishChannel before building the outcome.
            link.finishChannel(local, timeoutMs)
            val desc = code?.let { profile.describeStatus(it) } ?: "未知"
            val codeNote = if (code != null) "（状态 $desc，raw=$code）" else ""
            val msg = if (silent) {
                "出货完成：未收到结束码，按驱动板已回到静止判定$codeNote"
            } else {
                "出货完成：$desc$codeNote"
            }
            return DispenseOutcome(
                true, msg, kind = DispenseKind.COMPLETED,
                silentCompletion = silent, observedStatuses = observedStatuses.toList(),
            )
        }

        val start = System.nanoTime()
        // With totalTimeoutMs 30000 and settleWindowMs 5000, the main window ends at 30 s and
        // polling stops at 35 s. Stillness completion is allowed only between the two.
        val deadline = start + timing.totalTimeoutMs * 1_000_000
        val settleBoundary = deadline + timing.settleWindowMs * 1_000_000
        while (true) {
            val state = link.readChannel(local, timeoutMs)
            if (state.ok) {
                goodReads++
                lastGood = state
                val code = state.rawValue
                record(code)
                // Fault is checked before the completion codes, so a fault read wins even when its
                // code is also a completion code.
                if (state.fault) {
                    // 明确故障：立即失败
                    link.finishChannel(local, timeoutMs)
                    return DispenseOutcome(
                        false, "驱动板报告故障：${state.statusText}${code?.let { "（raw=$it）" } ?: ""}",
                        kind = DispenseKind.FAILED,
                        observedStatuses = observedStatuses.toList(),
                    )
                }
                // 结束码：直接判完成
                if (code != null && code in profile.completionCodes) {
                    return completed(code, silent = false)
                }
                // On the hrc profile, code 1 counts as completion only after a running code has
                // been seen earlier in this loop.
                if (code == AMBIGUOUS_HRC_CODE && sawRunning && profile.id == "hrc") {
                    // HRC 的状态 1 含义有歧义：曾运转后读到 1 按完成处理
                    return completed(code, silent = false)
                }
                // 运转中：记录曾运转；空闲码：曾运转或已过初始宽限期即判完成
                if (code != null && code in profile.runningCodes) {
                    sawRunning = true
                } else if (code != null && code in profile.idleCodes &&
                    (sawRunning || elapsedMs(start) >= timing.initialIdleGraceMs)
                ) {
                    // An idle code before any running code is ignored until initialIdleGraceMs has
                    // passed. With a grace of 2000 ms, idle at 500 ms keeps polling, while idle at
                    // 2100 ms completes with silent=true.
                    return completed(code, silent = !sawRunning)
                }
                // Only a good read resets the failure counter, so the break below needs failures
                // in an unbroken row.
                consecutiveReadFailures = 0
            } else {
                // 读不到有效应答：不算失败，继续等
                consecutiveReadFailures++
                lastError = state.error ?: "无应答"
                // Too many failed reads in a row end the loop early, even before the deadline, and
                // lead to UNCONFIRMED.
                if (consecutiveReadFailures >= timing.maxConsecutiveReadFailures) break
            }
            val now = System.nanoTime()
            if (now >= settleBoundary) break
            // 主等待窗口内不做静止判定；
            // 主窗口之后只要连续读到同一空闲码，也按完成处理（避免永远卡住）。
            val streakCode = lastCode
            // Failed reads neither call record nor clear lastCode, so the streak survives gaps.
            // With stableReads 3, three idle reads separated by timeouts still complete once past
            // the deadline.
            if (now >= deadline &&
                streakCode != null && codeStreak >= timing.stableReads &&
                streakCode in profile.idleCodes &&
                // 最后一次读如果是故障，宁可不完成
                lastGood?.fault != true
            ) {
                return completed(streakCode, silent = true)
            }
            // The sleeper is injected so tests can skip real waiting.
            sleeper(timing.pollIntervalMs)
        }

        // Every break reaches here; no loop exit is reported as FAILED.
        return unconfirmed(profile, lastGood, lastError, goodReads, sawRunning, observedStatuses)
    }

    /**
     * 结果未确认：出货命令已下发，但未收到可信完成信号。
     * 这**不等于出货失败**——措辞绝不使用"失败/售罄/未出货/请重试"，
     * 一律表述"未确认 + 请人工核对"。
     */
    private fun unconfirmed(
        profile: BoardProfile,
        lastGood: ChannelState?,
        lastError: String?,
        goodReads: Int,
        sawRunning: Boolean,
        observedStatuses: List<Int>,
    ): DispenseOutcome {
        val code = lastGood?.rawValue
        // A last code that is still running, or a run that never settled on an idle code, counts
        // as ended running.
        val endedRunning = (code != null && code in profile.runningCodes) ||
            (sawRunning && (code == null || code !in profile.idleCodes))
        val ambiguousHrc = profile.id == "hrc" && code == AMBIGUOUS_HRC_CODE
        // The substitution keeps timeout wording in the message phrased as not received.
        val err = (lastError ?: "无应答").replace("超时", "未收到")

        // Branch order matters: no good reads first, then the hrc code 1 ambiguity, then still
        // running, and otherwise unstable.
        val msg = when {
            goodReads == 0 ->
                "出货结果未确认：已下发启动指令，但全程未读到驱动板应答（$err），" +
                    "请勿重复刷卡，联系工作人员核对"
            ambiguousHrc ->
                "出货结果未确认：驱动板一直报状态 1（文档里既可能是“转动中”也可能是“正常”），" +
                    "无法确认是否出货，请联系工作人员核对"
            endedRunning ->
                "出货结果未确认：驱动板仍报告运转中（${lastGood?.statusText ?: "未知"}），" +
                    "未收到完成信号，请联系工作人员核对"
            else ->
                "出货结果未确认：驱动板状态不稳定（最后状态 ${lastGood?.statusText ?: "无"}），" +
                    "未收到完成信号，请联系工作人员核对"
        }
        return DispenseOutcome(
            false, msg, kind = DispenseKind.UNCONFIRMED,
            observedStatuses = observedStatuses,
        )
    }

    /** 指定板的寄存器访问入口，没接入则 null */
    fun registers(boardId: Int = 1): RegisterAccess? = links[boardId]?.registers()

    /** 探测视图：配置汇总 + 各总线打开情况 + 每板健康结果。 */
    fun probeReport(): ProbeReport {
        val busResults = config.busAssignments().map { (busKey, boards) ->
            val failure = busErrors[busKey]
            // opened reflects only whether the bus is in buses. error comes separately from
            // busErrors.
            val bound = buses.containsKey(busKey)
            // Connected boards report their current health, while boards without a link get
            // PORT_ERROR with the bus error or a not-connected text.
            BusProbeResult(
                busKey = busKey,
                baudRate = config.baudRate,
                opened = bound,
                error = failure,
                boards = boards.map { board ->
                    val outcome = links[board.boardId]?.let { link ->
                        // 已接入：按板当前健康快照汇报，不重新校验
                        ProbeOutcome(
                            link.health.canDispense,
                            if (link.health.canDispense) null else ProbeFailure.NO_RESPONSE,
                            link.health.lastError ?: "在线",
                            link.health.lastRawHex,
                        )
                    } ?: ProbeOutcome(
                        false,
                        ProbeFailure.PORT_ERROR,
                        busErrors[busKey] ?: "板未接入",
                    )
                    board.boardId to outcome
                },
            )
        }
        return ProbeReport(config, busResults)
    }

    /** 关闭所有总线 */
    fun close() {
        // Only the buses are closed; the links keep their last health snapshot.
        buses.values.forEach { it.close() }
    }

    companion object {
        /**
         * This code is treated specially only when the profile id is "hrc".
         */
        private const val AMBIGUOUS_HRC_CODE = 1
        private const val MAX_OBSERVED = 40

        /** 从配置 + 已打开的总线创建注册表；总线未打开的板不接入。 */
        fun create(
            config: BoardConfigSet,
            buses: Map<String, BusManager>,
            busErrors: Map<String, String> = emptyMap(),
            channelMap: ChannelMap = ChannelMap.default(config),
        ): HardwareRegistry {
            // A board whose bus is missing is skipped without a record here; if two entries share
            // a boardId, the later one replaces the earlier.
            val links = LinkedHashMap<Int, BoardLink>()
            for (entry in config.boards) {
                val bus = buses[entry.busKey] ?: continue
                links[entry.boardId] = BoardLink(entry, config.model, bus)
            }
            // Built this way, the registry has no configuration error, so availability depends
            // only on mapping, health and bus errors.
            return HardwareRegistry(config, buses, links, busErrors, channelMap, null)
        }

        /** 配置级致命错误：返回不接入任何板的注册表。 */
        fun unbound(
            config: BoardConfigSet,
            reason: String,
        ): HardwareRegistry = HardwareRegistry(
            config = config,
            buses = emptyMap(),
            links = emptyMap(),
            busErrors = emptyMap(),
            channelMap = ChannelMap.default(config),
            configError = reason,
        )
    }
}
