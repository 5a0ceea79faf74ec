/*
 * Formats one probe result as a dialog line by delegating to the activity's probeLine with the
 * target layout. DetectionResultDialog uses it as its joinToString transform.
 */
package com.talvovik.vending.admin

import com.talvovik.vending.business.inventory.BoardDetectionService
import com.talvovik.vending.business.model.CabinetLayout

internal class CabinetProbeLineFormatter(
    private val activity: RestockActivity,
    private val target: CabinetLayout,
) : (BoardDetectionService.CabinetProbe) -> CharSequence {
    override fun invoke(
        it: BoardDetectionService.CabinetProbe,
    ): CharSequence {
        with(activity) {
            return probeLine(target, it)
        }
    }
}
