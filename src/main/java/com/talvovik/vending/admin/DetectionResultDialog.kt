/*
 * Hands a driver board detection result to the UI. When the result cannot be formatted, it opens
 * an explanatory dialog with the serial note, one line per probe and the reported problem.
 * Otherwise it hands off to showDetectResult. The failure path only explains and offers a single
 * dismiss button.
 */
package com.talvovik.vending.admin

import android.app.AlertDialog
import com.talvovik.vending.R
import com.talvovik.vending.business.inventory.BoardDetectionService
import com.talvovik.vending.business.model.CabinetLayout

/** 驱动板检测结果交给界面：不能格式化时提示原因，否则展示检测结果。 */
internal class DetectionResultDialog(
    private val activity: RestockActivity,
    private val detection: BoardDetectionService.Result,
    private val target: CabinetLayout,
) : () -> Unit {
    override fun invoke() {
        with(activity) {
            // The result may arrive after the activity has closed, and showing a dialog then would
            // fail, so the method returns early.
            if (isFinishing || isDestroyed) return
            // Clears the in-progress status text before either outcome.
            tvStatus.text = ""
            if (!detection.canFormat) {
                AlertDialog.Builder(activity, R.style.VemDialog)
                    .setTitle("未检测到可用的驱动板")
                    .setMessage(
                        buildString {
                            append(detection.serialNote)
                            append("\n\n")
                            append(detection.probes.joinToString("\n", transform = CabinetProbeLineFormatter(activity, target)))
                            append("\n\n")
                            // Falls back to a generic check-and-retry hint when detection reported
                            // no specific problem.
                            append(detection.problem ?: "请检查串口与驱动板后再试")
                            append("\n检测不到通道时不建货道，避免出现一堆出不了货的空货道。")
                        }
                    )
                    .setPositiveButton("知道了", null)
                    .show()
                return
            }
            showDetectResult(target, detection)
        }
    }
}
