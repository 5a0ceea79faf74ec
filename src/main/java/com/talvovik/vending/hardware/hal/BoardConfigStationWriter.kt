package com.talvovik.vending.hardware.hal

import android.content.Context

/** 改站成功后把整机配置里该站号的板改到新站号并保存。 */
class BoardConfigStationWriter(private val context: Context) : StationConfigWriter {
    override fun updateStation(fromStation: Int, toStation: Int): String? {
        val store = BoardConfigStore(context)
        val config = store.load() ?: return "未保存整机配置，站号未同步"
        if (config.boards.none { it.slaveId == fromStation }) return "整机配置里没有站号 $fromStation 的板，未同步"
        return store.save(config.copy(boards = config.boards.map { if (it.slaveId == fromStation) it.copy(slaveId = toStation) else it }))
    }
}
