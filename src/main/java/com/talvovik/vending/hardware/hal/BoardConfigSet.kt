/*
 * Holds a machine's board layout and checks it against the chosen model's limits. validate applies
 * its rules in a fixed order and stops at the first breach with a readable message. isValid and
 * problem are thin views of that result, and the codec uses isValid to reject decoded files. The
 * companion factories build common layouts, and busAssignments groups boards per bus, ordered by
 * slave id.
 */
package com.talvovik.vending.hardware.hal

/**
 * 整机板卡配置：机型 + 波特率 + 最多 [MAX_BOARDS] 块板。
 *
 * 跨多块板的合法性约束（板数 / 板序号 / 站号在机型范围内 / 同总线板数与站号不重）
 * 收在 [validate] 一处。
 */
data class BoardConfigSet(
    val model: BoardModel,
    val boards: List<BoardEntry>,
    /** 默认取机型默认值。 */
    val baudRate: Int = model.profile.defaultBaudRate,
) {
    companion object {
        const val MAX_BOARDS = 3

        /**
         * 一台机器只能用一种板型：传入多种不同机型时返回错误信息；否则返回 null。
         */
        fun mixedModelProblem(models: List<BoardModel>): String? =
            if (models.distinct().size > 1) "不支持 HRC 与 ADH815 混用：一台机器只能选一种板型" else null

        /** 便捷构造：单板，站号取机型默认值。 */
        fun single(model: BoardModel, busKey: String): BoardConfigSet =
            BoardConfigSet(model, listOf(BoardEntry(boardId = 1, busKey = busKey, slaveId = model.defaultSlaveId)))

        /** 便捷构造：同一机型、同一总线、依次分配板序号和站号 1..n。 */
        fun default(model: BoardModel, boardCount: Int, busKey: String): BoardConfigSet {
            // Slave ids are simply 1..n. For example, boardCount 3 gives boards 1, 2, 3 with slave
            // ids 1, 2, 3 on one bus. Whether that fits the model's slaveRange and boardsPerBus is
            // left to validate.
            require(boardCount in 1..MAX_BOARDS) { "板卡数量必须为 1–$MAX_BOARDS" }
            return BoardConfigSet(
                model = model,
                boards = (1..boardCount).map { BoardEntry(boardId = it, busKey = busKey, slaveId = it) },
            )
        }
    }

    sealed class Validation {
        object Ok : Validation()
        data class Invalid(val message: String) : Validation()
    }

    /**
     * Each call runs the full validation again; nothing is cached.
     */
    fun isValid(): Boolean = validate() is Validation.Ok

    /** 人能读懂的问题描述；合法时为 null。 */
    fun problem(): String? = (validate() as? Validation.Invalid)?.message

    /** 校验配置，返回遇到的第一个问题。 */
    fun validate(): Validation {
        // 波特率必须在机型支持的范围内
        if (baudRate !in model.profile.supportedBaudRates) {
            return Validation.Invalid(
                "${model.displayName} 波特率只能为 ${model.profile.supportedBaudRates.joinToString("/")}" +
                    "（当前 $baudRate）",
            )
        }

        // 板卡数量：1–MAX_BOARDS 块
        if (boards.size !in 1..MAX_BOARDS) {
            return Validation.Invalid("板卡数量必须为 1–$MAX_BOARDS 块，当前 ${boards.size} 块")
        }

        // 板序号不能重复，且必须在 1–MAX_BOARDS 内
        val boardIds = boards.map { it.boardId }
        // Comparing the set size with the list size catches any repeat. For example, ids [1,1,2]
        // give a set of 2 against 3 entries.
        if (boardIds.toSet().size != boardIds.size) {
            return Validation.Invalid("板序号重复：$boardIds")
        }
        // Together with the count and uniqueness checks, this leaves the ids as a repeat-free
        // subset of 1..3.
        if (boardIds.any { it !in 1..MAX_BOARDS }) {
            return Validation.Invalid("板序号必须为 1–$MAX_BOARDS，当前 $boardIds")
        }

        // 每块板：已分配串口，通道数 1–100，货道数 1–通道数
        for (b in boards) {
            // A blank value is the only bus check here; the /dev/ or usb: prefix is enforced only
            // when decoding.
            if (b.busKey.isBlank()) return Validation.Invalid("板 ${b.boardId} 未分配串口")
            if (b.channelCount !in 1..100) {
                return Validation.Invalid("板 ${b.boardId} 通道数必须为 1–100")
            }
            // The slot limit depends on that board's channel count, which is why channel count is
            // checked first. For example, 10 channels allow 1–10 slots.
            if (b.slotCount !in 1..b.channelCount) {
                return Validation.Invalid("板 ${b.boardId} 货道数必须为 1–${b.channelCount}（当前 ${b.slotCount}）")
            }
        }

        // 站号必须在该机型的范围内
        for (b in boards) {
            // The range comes from the model, so the same slave id can pass for one model and fail
            // for another.
            val r = model.slaveRange
            if (b.slaveId !in r) {
                return Validation.Invalid(
                    "${model.displayName} 站号只能为 ${r.first}–${r.last}（板 ${b.boardId} 配成了 ${b.slaveId}）",
                )
            }
        }

        // 同一总线：板数不超过机型上限，站号必须唯一
        for ((bus, onBus) in boards.groupBy { it.busKey }) {
            // Boards are grouped by exact busKey string, so two spellings of one port count as
            // separate buses. For example, with boardsPerBus 2, three boards on one bus fail here
            // before slave ids are compared.
            if (onBus.size > model.boardsPerBus) {
                return Validation.Invalid("串口 $bus 上最多挂 ${model.boardsPerBus} 块 ${model.displayName}")
            }
            val slaves = onBus.map { it.slaveId }
            // Slave ids only need to be unique within a bus; the same id on different buses
            // passes.
            if (slaves.toSet().size != slaves.size) {
                return Validation.Invalid(
                    "串口 $bus 上站号重复：$slaves；同总线每块板必须有唯一站号",
                )
            }
        }

        // Reached only after every check passes. Because the rules run in order, a bad baud rate
        // is reported ahead of, for example, duplicate board ids.
        return Validation.Ok
    }

    /** 按总线分组的板，组内按站号升序。 */
    fun busAssignments(): Map<String, List<BoardEntry>> =
        boards.groupBy { it.busKey }.mapValues { (_, v) -> v.sortedBy { it.slaveId } }
}
