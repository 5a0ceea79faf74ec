/*
 * Rebuilds a cabinet's slot grid and its tab bar inside existing LinearLayouts, removing their old
 * children first, so each call redraws from scratch. renderCabinet walks every floor of the
 * layout, titles it, then lays that floor's channel range out in rows of SlotCardStyle.COLUMNS
 * cells. Channels with no Item keep a blank placeholder. Text, colours and click handling are
 * supplied by the caller through the light flag and the priceText, metaText, onClick and onSelect
 * callbacks.
 */
package com.talvovik.vending.ui

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.talvovik.vending.R
import com.talvovik.vending.business.model.CabinetLayout
import com.talvovik.vending.business.model.SlotStatus

/**
 * Draws one cabinet's slot grid (floor by floor, [SlotCardStyle.COLUMNS] cards a row) and the
 * cabinet tab bar; shared by the sale screen (light) and the admin screen.
 */
object SlotGridRenderer {

    /**
     * One slot's display data. channel places the card in its floor's range and status picks
     * colours and labels; other fields reach the card only through the caller's text callbacks.
     */
    data class Item(
        val channel: Int,
        val priceCents: Long,
        val priced: Boolean,
        val stock: Int,
        val capacity: Int,
        val available: Int,
        val status: SlotStatus,
        val sellable: Boolean,
    )

    fun renderCabinet(
        grid: LinearLayout,
        layout: CabinetLayout,
        cabinet: Int,
        items: List<Item>,
        light: Boolean,
        availableWidthPx: Int,
        floorEmptyText: String,
        priceText: (Item) -> String,
        metaText: (Item) -> String,
        onClick: (Item) -> Unit,
    ) {
        val context = grid.context
        val metrics = SlotCardStyle.metrics(context, availableWidthPx)
        /**
         * If two items share a channel, associateBy keeps the last one.
         */
        val byChannel = items.associateBy { it.channel }
        val muted = context.resources.getColor(if (light) R.color.buy_text_muted else R.color.vem_cell_out_text)
        grid.removeAllViews()
        for (floor in 1..layout.floorsPerCabinet) {
            // A null range means this floor has no channels in this cabinet, so it gets no title
            // either.
            val range = layout.floorRange(cabinet, floor) ?: continue
            grid.addView(text(grid, SlotCardStyle.floorTitle(floor, range.first, range.last), metrics.metaSp, muted))
            // A floor where no channel has an Item shows a single floorEmptyText line instead of
            // empty rows.
            if (range.none { it in byChannel }) {
                grid.addView(text(grid, floorEmptyText, metrics.metaSp, muted))
                continue
            }
            // With range 1..10 and COLUMNS 4, chunked gives rows 1–4, 5–8 and 9–10, so the last
            // row is short.
            for (row in range.chunked(SlotCardStyle.COLUMNS)) {
                val line = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
                for (channel in row) {
                    val item = byChannel[channel]
                    // A blank View takes the same fixed cell size, so later cards stay in their
                    // columns.
                    val cell = if (item == null) View(context) else card(grid, item, light, metrics, priceText, metaText, onClick)
                    // Each cell has a fixed size from metrics plus gapPx margins on every side,
                    // leaving 2 × gapPx between neighbours.
                    line.addView(cell, LinearLayout.LayoutParams(metrics.cellWidthPx, metrics.cardHeightPx).apply {
                        setMargins(metrics.gapPx, metrics.gapPx, metrics.gapPx, metrics.gapPx)
                    })
                }
                grid.addView(line)
            }
        }
    }

    fun renderCabinetBar(
        bar: LinearLayout,
        layout: CabinetLayout,
        selectedIndex: Int,
        light: Boolean,
        /** Tabs share the bar's width equally; otherwise each is as wide as its name. */
        fillWidth: Boolean,
        onSelect: (Int) -> Unit,
    ) {
        val res = bar.context.resources
        bar.removeAllViews()
        // Tabs are indexed from 0, but cabinetName takes the 1-based number, and onSelect receives
        // the 0-based index.
        for (index in 0 until layout.cabinets) {
            val selected = index == selectedIndex
            val tab = TextView(bar.context).apply {
                text = layout.cabinetName(index + 1)
                gravity = Gravity.CENTER
                textSize = 18f
                setPadding(24, 16, 24, 16)
                // selected is tested before light, so a selected tab always takes an accent colour
                // from the chosen palette.
                setTextColor(res.getColor(when {
                    selected && light -> R.color.buy_on_action
                    selected -> R.color.vem_on_primary
                    light -> R.color.buy_text
                    else -> R.color.vem_text
                }))
                setBackgroundColor(res.getColor(when {
                    selected && light -> R.color.buy_brand
                    selected -> R.color.vem_primary
                    light -> R.color.buy_surface
                    else -> R.color.vem_surface
                }))
                isSelected = selected
                setOnClickListener { onSelect(index) }
            }
            bar.addView(
                tab,
                if (fillWidth) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
    }

    /**
     * Stacks the channel label, price and meta lines, adding a status label only when the status
     * is not NORMAL. The whole card is the click target.
     */
    private fun card(
        parent: ViewGroup,
        item: Item,
        light: Boolean,
        metrics: SlotCardStyle.Metrics,
        priceText: (Item) -> String,
        metaText: (Item) -> String,
        onClick: (Item) -> Unit,
    ): View {
        val context = parent.context
        val textColor = context.resources.getColor(if (light) R.color.buy_text else R.color.vem_cell_normal_text)
        val statusColor = SlotCardStyle.statusTextColor(context, item.status, light)
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(metrics.padPx, metrics.padPx, metrics.padPx, metrics.padPx)
            background = SlotCardStyle.cardBackground(context, metrics, item.status, light)
            addView(fitted(parent, "货道 ${item.channel}", metrics.nameSp, textColor, metrics))
            addView(fitted(parent, priceText(item), metrics.priceSp, textColor, metrics))
            addView(fitted(parent, metaText(item), metrics.metaSp, statusColor, metrics))
            if (item.status != SlotStatus.NORMAL) {
                addView(fitted(parent, SlotCardStyle.statusLabel(item.status), metrics.metaSp, statusColor, metrics))
            }
            isClickable = true
            setOnClickListener { onClick(item) }
        }
    }

    /**
     * Holds each line to one row and hands fitText a size range from sp down to 0.7 × sp (20 gives
     * 14) within the card's content width.
     */
    private fun fitted(parent: ViewGroup, value: String, sp: Float, color: Int, metrics: SlotCardStyle.Metrics) =
        TextView(parent.context).apply {
            setTextColor(color)
            gravity = Gravity.CENTER
            maxLines = 1
            SlotCardStyle.fitText(this, value, sp, sp * 0.7f, metrics.contentWidthPx)
        }

    /**
     * Plain label with no fitting. setPadding takes raw pixels, so its spacing does not scale with
     * screen density.
     */
    private fun text(parent: ViewGroup, value: String, sp: Float, color: Int) = TextView(parent.context).apply {
        text = value
        textSize = sp
        setTextColor(color)
        setPadding(8, 12, 8, 4)
    }
}
