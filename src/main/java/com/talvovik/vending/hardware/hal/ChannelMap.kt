/*
 * Holds an immutable logical-channel-to-binding map. Every change through bind yields a new
 * ChannelMap and leaves the receiver unchanged. Reverse lookups scan all entries. Instances come
 * only from default, of or bind.
 */
package com.talvovik.vending.hardware.hal

/**
 * 逻辑货道 ↔ 物理绑定（控制板ID + 本地通道）的**双向映射**。
 *
 * 货道总数由映射的规模决定；每块板只接受本地通道寻址，由 [ChannelMap] 做转换。
 *
 * ### 不变量
 *  - 逻辑 ↔ 绑定 一一对应（双向查得唯一一个）；[of] 负责校验，[bind] 在写回
 *    前检查冲突。
 */
class ChannelMap private constructor(
    private val bindings: Map<Int, ChannelBinding>,
) {
    /** 某逻辑货道当前绑定的物理位置；未绑定返回 null。 */
    fun bindingFor(logicalChannel: Int): ChannelBinding? = bindings[logicalChannel]

    /** 某物理绑定当前对应的逻辑货道；无则 null。 */
    fun logicalFor(binding: ChannelBinding): Int? =
        bindings.entries.firstOrNull { it.value == binding }?.key

    /** 全部映射（逻辑 → 绑定）。 */
    fun entries(): Map<Int, ChannelBinding> = bindings

    /** 已绑定的逻辑货道数。 */
    fun size(): Int = bindings.size

    /**
     * Conflict carries the logical channel already holding the requested binding; Ok carries the
     * new map.
     */
    sealed class BindResult {
        data class Conflict(val occupiedBy: Int) : BindResult()
        data class Ok(val map: ChannelMap) : BindResult()
    }

    /**
     * 把逻辑货道 [logicalChannel] 绑到物理位置 [binding]。
     *
     * 若该物理绑定已被**另一个**逻辑货道占用则返回 [BindResult.Conflict]；
     * 已被本货道占用（重复绑定）幂等成功。
     */
    fun bind(logicalChannel: Int, binding: ChannelBinding): BindResult {
        require(logicalChannel > 0) { "逻辑货道号必须为正数" }
        val occupiedBy = logicalFor(binding)
        if (occupiedBy != null && occupiedBy != logicalChannel) {
            return BindResult.Conflict(occupiedBy)
        }
        // Adding the pair replaces this channel's earlier binding, freeing its old slot: channel 3
        // at (1,3) rebound to (2,1) leaves (1,3) unbound.
        return BindResult.Ok(ChannelMap(bindings + (logicalChannel to binding)))
    }

    /** 某块控制板 [boardId] 上已绑定的逻辑货道号列表（升序）。 */
    fun logicalChannelsOf(boardId: Int): List<Int> =
        bindings.filterValues { it.boardId == boardId }.keys.sorted()

    companion object {
        /**
         * 由板卡配置生成默认映射：按 boardId 升序、每块板内按本地序，
         * 从逻辑 1 开始连续编号。
         */
        fun default(config: BoardConfigSet): ChannelMap {
            val out = LinkedHashMap<Int, ChannelBinding>()
            var logical = 0
            // Example: board 2 with 2 slots and board 1 with 3 give logical 1–3 on board 1 and 4–5
            // on board 2.
            for (board in config.boards.sortedBy { it.boardId }) {
                // A slotCount of 0 adds no channels for that board.
                for (local in 1..board.slotCount) {
                    logical++
                    out[logical] = ChannelBinding(board.boardId, local)
                }
            }
            return ChannelMap(out)
        }

        /** 由显式映射构造（校验逻辑↔绑定双向唯一）。 */
        fun of(bindings: Map<Int, ChannelBinding>): ChannelMap? {
            val bindingSet = bindings.values.toSet()
            // Map keys are already unique, so equal sizes mean no binding repeats; an empty map
            // passes.
            if (bindingSet.size != bindings.size) return null  // 物理绑定重复 → 非法
            // Sorting makes entries iterate in ascending logical order.
            return ChannelMap(bindings.toSortedMap())
        }
    }
}
