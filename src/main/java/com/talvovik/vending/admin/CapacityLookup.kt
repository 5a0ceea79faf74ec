/*
 * Maps a cabinet number to the channel count of the first detection probe for that cabinet, or 0
 * when no probe matches.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.BoardDetectionService

class CapacityLookup(
    private val detection: BoardDetectionService.Result
) : (Int) -> Int {
    override fun invoke(cabinet: Int): Int =
        detection.probes.firstOrNull { it.cabinet == cabinet }?.channels ?: 0
}
