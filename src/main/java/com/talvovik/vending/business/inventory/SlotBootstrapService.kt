/*
 * Creates slot records for chosen driver boards in two steps. plan checks the per-board count and
 * rewrites the board config with that count on the selected boards. It rejects any change that
 * would give an existing logical channel a different board binding. apply then creates the planned
 * slots inside one store transaction. Because the plan is computed outside that transaction, apply
 * checks each channel again. The injected clock supplies the updatedAt value.
 */
package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotDefaults
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.store.VendingStore
import com.talvovik.vending.hardware.hal.BoardConfigSet
import com.talvovik.vending.hardware.hal.ChannelMap

/**
 * 按“每板货道数”给选中的驱动板批量建档货道。
 */
class SlotBootstrapService(
    private val store: VendingStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * 按选定的“每板货道数”重排板映射，并算出选中板上要新建的贯通号。
     * 不删货道：若新板布局导致某个已有贯通号换板，直接拒绝。
     */
    fun plan(
        config: BoardConfigSet,
        boardIds: Collection<Int>,
        perBoard: Int = DEFAULT_SLOTS_PER_BOARD,
    ): BootstrapPlan {
        // A value outside 1..100, such as 0 or 120, is rejected before any board is looked up.
        if (perBoard !in 1..MAX_CHANNELS) return BootstrapPlan.Rejected("每板货道数必须在 1–$MAX_CHANNELS")
        // Ids in boardIds with no configured board are dropped without error. Sorting by boardId
        // makes the capacity check below report the lowest failing id and keeps the returned
        // boardIds in ascending order.
        val selectedBoards = config.boards
            .filter { it.boardId in boardIds }
            .sortedBy { it.boardId }
        if (selectedBoards.isEmpty()) return BootstrapPlan.Rejected("请至少选择一块已配置的驱动板")
        // For example, a board with channelCount 48 cannot take perBoard 60 and is rejected.
        selectedBoards.firstOrNull { it.channelCount < perBoard }?.let {
            return BootstrapPlan.Rejected("板 ${it.boardId} 只有 ${it.channelCount} 个通道，装不下 $perBoard 个货道")
        }
        val newConfig = BoardConfigSet(
            model = config.model,
            boards = config.boards.map {
                // Only the selected boards take the new perBoard. Unselected boards keep their own
                // slotCount.
                if (it.boardId in boardIds) it.copy(slotCount = perBoard) else it
            },
            baudRate = config.baudRate,
        )
        // The whole rewritten set is validated, and any non-null message from problem() becomes
        // the rejection reason.
        newConfig.problem()?.let { return BootstrapPlan.Rejected(it) }

        // Both maps come from the same default rule. Comparing the two bindings for one logical
        // number shows whether changing slotCount would move it.
        val currentMap = ChannelMap.default(config)
        val targetMap = ChannelMap.default(newConfig)
        val existingChannels = store.slots()
            .map { it.logicalChannel }
            .sorted()
        val conflict = existingChannels
            .firstNotNullOfOrNull { logical ->
                val current = currentMap.bindingFor(logical)
                val target = targetMap.bindingFor(logical)
                // A channel with no current binding is not a conflict. One that loses its binding
                // (target null) is, which is why the message prints "-" for it.
                if (current == target || current == null) null
                else Triple(logical, current, target)
            }
        if (conflict != null) {
            val (logical, current, target) = conflict
            return BootstrapPlan.Rejected(
                "调整每板货道数会使已有货道 $logical 从板${current.boardId}通道${current.localChannel} " +
                    "变成 板${target?.boardId ?: "-"}通道${target?.localChannel ?: "-"}；" +
                    "请先确认这些货道可以改号，或保持每板数量不变",
            )
        }

        // The channel list uses the target map, because that is the layout after the change.
        val allChannels = selectedBoards
            .flatMap { targetMap.logicalChannelsOf(it.boardId) }
            .sorted()
        val existing = existingChannels.toSet()
        // Numbers that already exist are reported in existing and are not recreated.
        // channelsToCreate stays in ascending order.
        return BootstrapPlan.Ok(
            channelsToCreate = allChannels.filterNot { it in existing },
            existing = allChannels.filter { it in existing },
            perBoard = perBoard,
            boardIds = selectedBoards.map { it.boardId },
        )
    }

    /**
     * 在一个事务里执行建档；新建的货道为正常状态。
     */
    fun apply(plan: BootstrapPlan.Ok, operator: String = DEFAULT_OPERATOR): BootstrapResult {
        // A blank operator is rejected before the transaction starts, so nothing is written.
        if (operator.isBlank()) return BootstrapResult.Rejected("维护操作人不能为空")
        var created = 0
        var skipped = 0
        store.transaction {
            // One timestamp is read per transaction, so every slot created in this call gets the
            // same updatedAt.
            val now = clock()
            plan.channelsToCreate.forEach { channel ->
                // 并发兜底：plan 之后要是真有了同号的货道，就跳过而不是覆盖它。
                if (store.slot(channel) != null) {
                    skipped++
                    return@forEach
                }
                store.putSlot(
                    Slot(
                        logicalChannel = channel,
                        capacity = SlotDefaults.CAPACITY,
                        stock = SlotDefaults.STOCK,
                        status = SlotStatus.NORMAL,
                        updatedAt = now,
                    ),
                )
                created++
            }
        }
        // The skipped count adds channels found at apply time to those already present at plan
        // time. For example, with 58 to create, 2 existing and 1 appearing concurrently, the
        // result is created 57, skipped 3.
        return BootstrapResult.Ok(created = created, skipped = skipped + plan.existing.size)
    }

    companion object {
        const val DEFAULT_OPERATOR = "机载维护"

        /** “每板货道数”的默认值。 */
        const val DEFAULT_SLOTS_PER_BOARD = 60

        /** 每板货道数上限。 */
        const val MAX_CHANNELS = 100
    }
}
