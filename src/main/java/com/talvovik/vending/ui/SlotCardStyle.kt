/*
 * Computes width-adaptive sizes for vending slot cards and maps each slot status to a label, text
 * color and pressable background, with a light and a dark palette picked by a boolean. Callers
 * first call metrics with the width a floor's grid may use. The returned Metrics supplies the
 * corner radius to cardBackground, and the text sizes and content width that fitText shrinks text
 * into. Every dp value passes through the private dp extension, which truncates to whole pixels.
 */
package com.talvovik.vending.ui

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.widget.TextView
import com.talvovik.vending.R
import com.talvovik.vending.business.model.SlotStatus

/**
 * Slot card metrics and status styling, adapted to the available width.
 * Every card shares the same height; typography scales with cell width.
 */
object SlotCardStyle {

    const val FLOOR_SIZE = 10
    /**
     * Ten slots per floor split over two rows gives five columns.
     */
    const val COLUMNS = FLOOR_SIZE / 2
    const val ROWS_PER_FLOOR = 2

    /**
     * Card height is 1.3 times the cell width in dp, but never below this floor.
     */
    private const val MIN_CARD_HEIGHT_DP = 92f

    data class Metrics(
        val cellWidthPx: Int,
        val gapPx: Int,
        val padPx: Int,
        val radiusPx: Float,
        val cardHeightPx: Int,
        val contentWidthPx: Int,
        val nameSp: Float,
        val priceSp: Float,
        val metaSp: Float,
    )

    /**
     * A single channel shows one number, otherwise an en-dash range, such as floor 2 with channels
     * 11 to 20.
     */
    fun floorTitle(floor: Int, firstChannel: Int, lastChannel: Int): String =
        if (firstChannel == lastChannel) {
            "${floor} 层 货道 $firstChannel"
        } else {
            "${floor} 层 货道 $firstChannel–$lastChannel"
        }

    /**
     * Example at density 2 with 1000 px: the gap is 4 px, the cell is (1000 − 40) / 5 = 192 px (96
     * dp), padding 19 px, radius clamped to 10 dp (20 px), height 249 px, content 154 px, and the
     * sizes clamp to 16, 22 and 13 sp.
     */
    fun metrics(context: Context, availableWidthPx: Int): Metrics {
        val density = context.resources.displayMetrics.density
        val gapPx = context.dp(2f)
        // Two gaps are reserved per column.
        val raw = (availableWidthPx - gapPx * COLUMNS * 2) / COLUMNS
        // The 40 dp floor keeps cells usable on narrow widths, though five such cells plus gaps
        // can then exceed availableWidthPx.
        val cellWidthPx = raw.coerceAtLeast(context.dp(40f))
        val cellDp = cellWidthPx / density

        val padDp = (cellDp * 0.10f).coerceIn(3f, 10f)
        val padPx = context.dp(padDp)
        val radiusPx = (cellDp * 0.14f).coerceIn(5f, 10f) * density
        val cardHeightPx = context.dp((cellDp * 1.3f).coerceAtLeast(MIN_CARD_HEIGHT_DP))
        // Cell width minus padding on both sides, kept at 24 dp or more so text fitting always has
        // some room.
        val contentWidthPx = (cellWidthPx - padPx * 2).coerceAtLeast(context.dp(24f))

        return Metrics(
            cellWidthPx = cellWidthPx,
            gapPx = gapPx,
            padPx = padPx,
            radiusPx = radiusPx,
            cardHeightPx = cardHeightPx,
            contentWidthPx = contentWidthPx,
            nameSp = (cellDp * 0.17f).coerceIn(11f, 16f),
            priceSp = (cellDp * 0.25f).coerceIn(14f, 22f),
            metaSp = (cellDp * 0.145f).coerceIn(9.5f, 13f),
        )
    }

    fun statusLabel(status: SlotStatus): String = when (status) {
        SlotStatus.NORMAL -> "正常"
        SlotStatus.LOW -> "库存低"
        SlotStatus.OUT_OF_STOCK -> "缺货"
        SlotStatus.FAULT -> "故障"
        SlotStatus.SUSPENDED -> "已停售"
        SlotStatus.SOLD_OUT -> "售罄"
        SlotStatus.UNAVAILABLE -> "不可用"
    }

    /**
     * The light palette shares colors across statuses: NORMAL with OUT_OF_STOCK and SOLD_OUT, and
     * LOW with FAULT. The dark palette shares a color only between OUT_OF_STOCK and SOLD_OUT.
     */
    fun statusTextColor(context: Context, status: SlotStatus, light: Boolean): Int {
        if (light) {
            return when (status) {
                SlotStatus.NORMAL -> context.resources.getColor(R.color.buy_text_muted)
                SlotStatus.LOW, SlotStatus.FAULT -> context.resources.getColor(R.color.buy_warn)
                SlotStatus.OUT_OF_STOCK, SlotStatus.SOLD_OUT -> context.resources.getColor(R.color.buy_text_muted)
                SlotStatus.SUSPENDED, SlotStatus.UNAVAILABLE -> context.resources.getColor(R.color.buy_text_disabled)
            }
        }
        return when (status) {
            SlotStatus.NORMAL -> context.resources.getColor(R.color.vem_cell_normal_text)
            SlotStatus.LOW -> context.resources.getColor(R.color.vem_cell_low_text)
            SlotStatus.OUT_OF_STOCK, SlotStatus.SOLD_OUT -> context.resources.getColor(R.color.vem_cell_out_text)
            SlotStatus.FAULT -> context.resources.getColor(R.color.vem_cell_fault_text)
            SlotStatus.SUSPENDED -> context.resources.getColor(R.color.vem_cell_suspended_text)
            SlotStatus.UNAVAILABLE -> context.resources.getColor(R.color.vem_cell_unavailable_text)
        }
    }

    fun cardBackground(
        context: Context,
        metrics: Metrics,
        status: SlotStatus,
        light: Boolean,
    ): Drawable {
        // Only the light branch reads this flag. Dark fills come from the per-status map below.
        val unavailable = status == SlotStatus.SOLD_OUT ||
                status == SlotStatus.OUT_OF_STOCK ||
                status == SlotStatus.SUSPENDED ||
                status == SlotStatus.UNAVAILABLE

        val fillColor: Int
        val strokeColor: Int
        val strokeWidth: Int

        if (light) {
            fillColor = context.resources.getColor(
                if (unavailable) R.color.buy_soldout_bg else R.color.buy_surface,
            )
            strokeColor = context.resources.getColor(
                if (status == SlotStatus.FAULT) R.color.buy_warn else R.color.buy_stroke,
            )
            // FAULT is marked by a 2 dp warning stroke, and every other status gets 1 dp.
            strokeWidth = context.dp(if (status == SlotStatus.FAULT) 2f else 1f)
        } else {
            val bgRes = when (status) {
                SlotStatus.NORMAL -> R.color.vem_cell_normal_bg
                SlotStatus.LOW -> R.color.vem_cell_low_bg
                SlotStatus.OUT_OF_STOCK, SlotStatus.SOLD_OUT -> R.color.vem_cell_out_bg
                SlotStatus.FAULT -> R.color.vem_cell_fault_bg
                SlotStatus.SUSPENDED -> R.color.vem_cell_suspended_bg
                SlotStatus.UNAVAILABLE -> R.color.vem_cell_unavailable_bg
            }
            fillColor = context.resources.getColor(bgRes)
            strokeColor = context.resources.getColor(
                if (status == SlotStatus.FAULT) R.color.vem_cell_fault_text else R.color.vem_stroke,
            )
            strokeWidth = context.dp(if (status == SlotStatus.FAULT) 2f else 1f)
        }

        // In dark mode the pressed fill equals the normal fill, so the stroke change is the only
        // feedback when pressed. A FAULT card's stroke drops from 2 dp to 1 dp.
        val pressedFill =
            if (light) context.resources.getColor(R.color.buy_surface_pressed) else fillColor
        val selectedStroke = context.resources.getColor(
            if (light) R.color.buy_brand else R.color.vem_text,
        )
        val selectedWidth = context.dp(1f)

        val base = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = metrics.radiusPx
            setColor(fillColor)
            setStroke(strokeWidth, strokeColor)
        }

        val pressed = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = metrics.radiusPx
            setColor(pressedFill)
            setStroke(selectedWidth, selectedStroke)
        }

        return StateListDrawable().apply {
            // StateListDrawable uses the first state that matches, so pressed must be added before
            // the empty catch-all.
            addState(intArrayOf(android.R.attr.state_pressed), pressed)
            // An empty state set matches every state, so it must stay last or it would hide the
            // pressed entry.
            addState(IntArray(0), base)
        }
    }

    /**
     * Steps down from maxSp by 0.5 sp and keeps the first size whose measured width fits widthPx.
     * For example, maxSp 16 with floorSp 11 tries 16 through 11.5. If nothing fits, or maxSp is at
     * most floorSp, it sets floorSp even if the text still overflows.
     */
    fun fitText(tv: TextView, text: String, maxSp: Float, floorSp: Float, widthPx: Int) {
        tv.text = text
        var size = maxSp
        while (size > floorSp) {
            tv.textSize = size
            // Setting textSize updates the TextView's paint, so this measures at the size just
            // set.
            if (tv.paint.measureText(text) <= widthPx) return
            size -= 0.5f
        }
        tv.textSize = floorSp
    }

    /**
     * toInt truncates: 9.6 dp at density 2 gives 19.2, which becomes 19 px.
     */
    private fun Context.dp(v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, resources.displayMetrics).toInt()
}
