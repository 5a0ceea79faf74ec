package com.talvovik.vending.admin

import com.talvovik.vending.ui.SlotGridRenderer

/** 每格文字：库存/容量。 */
val CabinetGridLabel: (SlotGridRenderer.Item) -> String = { "存 ${it.stock}/${it.capacity}" }
