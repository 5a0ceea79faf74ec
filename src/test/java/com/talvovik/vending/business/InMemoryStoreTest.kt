/*
 * Checks that InMemoryVendingStore.transaction undoes a status log appended inside a block that
 * throws. After the rollback slot 1 has no logs, and the next append gets id 1, so the id counter
 * rolled back too.
 */
package com.talvovik.vending.business

import com.talvovik.vending.business.model.SlotStatus
import com.talvovik.vending.business.model.SlotStatusLog
import com.talvovik.vending.business.store.InMemoryVendingStore
import org.junit.Assert.assertEquals
import org.junit.Test

class InMemoryStoreTest {

    @Test fun aFailedTransactionRollsBackStatusLogsToo() {
        val store = InMemoryVendingStore()
        // runCatching swallows the thrown error so the checks after it still run.
        runCatching {
            store.transaction {
                store.appendSlotStatusLog(SlotStatusLog(logicalChannel = 1, fromStatus = SlotStatus.NORMAL, toStatus = SlotStatus.FAULT))
                error("rolled back")
            }
        }
        assertEquals(emptyList<SlotStatusLog>(), store.slotStatusLogs(1))
        assertEquals(1L, store.appendSlotStatusLog(SlotStatusLog(logicalChannel = 1, fromStatus = SlotStatus.NORMAL, toStatus = SlotStatus.FAULT)).logId)
    }
}
