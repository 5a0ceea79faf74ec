/*
 * After a board's station number changes, rewrites the saved machine config so that boards on
 * busKey with the old slaveId carry the new one. Returns a message when nothing could be synced,
 * otherwise whatever store.save returns.
 */
package com.talvovik.vending.hardware.hal

import android.content.Context

/** 改站成功后把整机配置里 [busKey] 上该站号的板改到新站号并保存。 */
class BoardConfigStationWriter(private val context: Context, private val busKey: String) : StationConfigWriter {
    override fun updateStation(fromStation: Int, toStation: Int): String? {
        val store = BoardConfigStore(context)
        val config = store.load() ?: return "未保存整机配置，站号未同步"
        // Every board on this bus with the old station matches, so duplicates are all renamed
        // together.
        val moved = { b: BoardEntry -> b.busKey == busKey && b.slaveId == fromStation }
        if (config.boards.none(moved)) return "整机配置里没有 $busKey 上站号 $fromStation 的板，未同步"
        return store.save(config.copy(boards = config.boards.map { if (moved(it)) it.copy(slaveId = toStation) else it }))
    }
}
