package com.talvovik.vending.business.inventory

import com.talvovik.vending.business.model.CabinetLayout
import com.talvovik.vending.business.model.Slot
import com.talvovik.vending.business.model.SlotDefaults
import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.store.VendingStore

/**
 * Adapts the slot grid when the cabinet layout changes.
 *
 * It never removes a slot: a "shrink" only marks the surplus channels [SlotStatus.UNAVAILABLE],
 * and a "grow" creates the new ones.
 */
class CabinetRemapService(
    private val store: VendingStore,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** The slot-level impact of a layout change. */
    data class Impact(
        val layout: CabinetLayout,
        val currentTotal: Int,
        /** Channels currently mapped that fall inside the new range. */
        val existingInRange: Int,
        val toCreate: List<Int>,
        val toDisable: List<Int>,
        val toRestore: List<Int>,
    ) {
        val isEmpty: Boolean get() = toCreate.isEmpty() && toDisable.isEmpty() && toRestore.isEmpty()
    }

    /**
     * @param autoDisabled channels that were set aside automatically. Only those may be
     *   reactivated when capacity returns; a channel disabled by hand stays disabled.
     */
    fun preview(layout: CabinetLayout, autoDisabled: Set<Int>): Impact {
        val slots = store.slots().associateBy { it.logicalChannel }
        val mapped = slots.keys
        // If totalSlots is 0, the range is empty: nothing is created, and every mapped channel
        // that is still active is disabled.
        val newRange = 1..layout.totalSlots
        val toCreate = newRange.filter { it !in slots }
        // Slots already UNAVAILABLE or SUSPENDED are left alone, so a suspended channel beyond the
        // new total is never added to the auto-disabled set and is never restored automatically
        // later.
        val toDisable = mapped.filter { it > layout.totalSlots && slots[it]?.status != SlotStatus.UNAVAILABLE && slots[it]?.status != SlotStatus.SUSPENDED }.sorted()
        val toRestore = autoDisabled.filter { it in newRange && slots[it]?.status == SlotStatus.UNAVAILABLE }.sorted()

        return Impact(layout, mapped.size, mapped.count { it in newRange }, toCreate, toDisable, toRestore)
    }

    /**
     * Applies the remap as one store transaction.
     *
     * New slots start with default values: capacity and stock [SlotDefaults], unpriced.
     *
     * Reactivation is based on the stock the slot already holds.
     */
    fun apply(layout: CabinetLayout, autoDisabled: Set<Int>): Result {
        val impact = preview(layout, autoDisabled)
        val restore = impact.toRestore.toMutableList()
        var created = 0
        var disabled = 0

        store.transaction {
            val now = clock()
            impact.toCreate.forEach { channel ->
                if (store.slot(channel) == null) {
                    store.putSlot(
                        Slot(
                            logicalChannel = channel,
                            capacity = SlotDefaults.CAPACITY,
                            stock = SlotDefaults.STOCK,
                            lowThreshold = 5,
                            status = SlotStatus.NORMAL,
                            updatedAt = now,
                        ),
                    )
                    created++
                }
            }
            impact.toDisable.forEach { channel ->
                val slot = store.slot(channel) ?: return@forEach
                // The status is checked again inside the transaction. A slot that is already
                // unavailable is neither written nor counted.
                if (slot.status != SlotStatus.UNAVAILABLE) {
                    store.putSlot(slot.copy(status = SlotStatus.UNAVAILABLE, version = slot.version + 1, updatedAt = now))
                    disabled++
                }
            }
            restore.forEach { channel ->
                val slot = store.slot(channel) ?: return@forEach
                // The restored status comes from the stock the slot holds. It is not reset to
                // NORMAL.
                store.putSlot(slot.copy(status = statusForStock(slot), version = slot.version + 1, updatedAt = now))
            }
        }

        // The returned set keeps everything still disabled and adds what was just set aside.
        val next = (autoDisabled + impact.toDisable) - restore.toSet()
        return Result(created, disabled, restored = restore.size, autoDisabled = next)
    }

    /** The per-cabinet impact of a change. */
    data class CabinetImpact(
        val layout: CabinetLayout,
        /** Requested cabinets that exist in the layout. */
        val selected: Set<Int>,
        /** Channels now reachable that have no slot yet. */
        val toCreate: List<Int>,
        /** Previously auto-disabled channels now within capacity. */
        val toRestore: List<Int>,
        /** Channels beyond the capacity of their cabinet. */
        val beyondCapacity: List<Int>,
        /** Usable slots per cabinet, clamped to its channel range. */
        val usablePerCabinet: Map<Int, Int>,
    ) {
        /**
         * Channels beyond capacity are only reported, so they do not make the change non-empty.
         */
        val isEmpty: Boolean get() = toCreate.isEmpty() && toRestore.isEmpty()
    }

    /**
     * Previews a change that rewrites only [cabinets].
     */
    fun previewCabinets(
        layout: CabinetLayout,
        cabinets: Set<Int>,
        capacityOf: (Int) -> Int,
        autoDisabled: Set<Int>,
    ): CabinetImpact {
        // Cabinet numbers outside 1..layout.cabinets are dropped without notice.
        val written = cabinets.filter { it in 1..layout.cabinets }.toSet()
        val usable = mutableSetOf<Int>()
        val beyond = mutableListOf<Int>()
        val perCabinet = linkedMapOf<Int, Int>()
        written.sorted().forEach { cabinet ->
            val range = layout.channelRange(cabinet) ?: return@forEach
            // The capacity is clamped to the cabinet's channel count. With a range of 11..20, a
            // capacity of 12 becomes 10, and -1 becomes 0, which puts every channel beyond
            // capacity.
            val capacity = capacityOf(cabinet).coerceIn(0, range.count())
            perCabinet[cabinet] = capacity
            // The first `capacity` channels in range order are usable and the rest are beyond.
            // With a range of 11..20 and a capacity of 6, channels 11..16 are usable and 17..20
            // are beyond.
            range.forEachIndexed { index, channel -> if (index < capacity) usable.add(channel) else beyond.add(channel) }
        }
        val slots = store.slots().associateBy { it.logicalChannel }

        return CabinetImpact(
            layout = layout,
            selected = written,
            toCreate = usable.filter { it !in slots }.sorted(),
            toRestore = autoDisabled.filter { it in usable && slots[it]?.status == SlotStatus.UNAVAILABLE }.sorted(),
            beyondCapacity = beyond.sorted(),
            usablePerCabinet = perCabinet,
        )
    }

    /**
     * Applies a cabinet-scoped change. Slots of every other cabinet are untouched.
     *
     * Channels beyond the written capacity are not disabled or removed here; they are only
     * reported as skipped.
     */
    fun applyCabinets(
        layout: CabinetLayout,
        cabinets: Set<Int>,
        capacityOf: (Int) -> Int,
        autoDisabled: Set<Int>,
    ): CabinetResult {
        val impact = previewCabinets(layout, cabinets, capacityOf, autoDisabled)
        val restore = impact.toRestore.toMutableList()
        var created = 0

        store.transaction {
            val now = clock()
            impact.toCreate.forEach { channel ->
                if (store.slot(channel) == null) {
                    store.putSlot(
                        Slot(
                            logicalChannel = channel,
                            capacity = SlotDefaults.CAPACITY,
                            stock = SlotDefaults.STOCK,
                            lowThreshold = 5,
                            status = SlotStatus.NORMAL,
                            updatedAt = now,
                        ),
                    )
                    created++
                }
            }
            restore.forEach { channel ->
                val slot = store.slot(channel) ?: return@forEach
                store.putSlot(slot.copy(status = statusForStock(slot), version = slot.version + 1, updatedAt = now))
            }
        }

        // Nothing is disabled here, so the auto-disabled set can only shrink.
        return CabinetResult(created, restored = restore.size, skipped = impact.beyondCapacity.size, autoDisabled = autoDisabled - restore.toSet())
    }

    data class CabinetResult(
        val created: Int,
        val restored: Int,
        /** Channels beyond the written capacity, left as they are. */
        val skipped: Int,
        val autoDisabled: Set<Int>,
    )

    /** Back to a sellable state, by the stock the slot actually holds. */
    private fun statusForStock(slot: Slot): SlotStatus = when {
        /**
         * A stock equal to the threshold counts as LOW. A new slot has a threshold of 5, so a
         * stock of 5 gives LOW and a stock of 6 gives NORMAL.
         */
        slot.stock <= 0 -> SlotStatus.SOLD_OUT
        slot.stock <= slot.lowThreshold -> SlotStatus.LOW
        else -> SlotStatus.NORMAL
    }

    data class Result(val created: Int, val disabled: Int, val restored: Int, val autoDisabled: Set<Int>)
}
