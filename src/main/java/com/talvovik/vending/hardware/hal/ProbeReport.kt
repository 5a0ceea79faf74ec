package com.talvovik.vending.hardware.hal

/** 一次扫描的总报告。 */
data class ProbeReport(
    val config: BoardConfigSet,
    val buses: List<BusProbeResult>
) {
    /** 板号 → 通信结论。 */
    val boardOutcomes: Map<Int, ProbeOutcome> =
        buses.flatMap { it.boards }.toMap()

    /** 通信正常的板号。 */
    val onlineBoards: List<Int> =
        boardOutcomes.filterValues { it.ok }.keys.sorted()

    /** 通信失败的板号。 */
    val failedBoards: List<Int> =
        boardOutcomes.filterValues { !it.ok }.keys.sorted()

    /** 是否所有板都正常且所有总线都已打开。 */
    val allOnline: Boolean
        get() = failedBoards.isEmpty() && buses.all { it.opened }
}
