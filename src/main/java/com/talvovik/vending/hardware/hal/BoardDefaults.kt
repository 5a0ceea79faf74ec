package com.talvovik.vending.hardware.hal

import android.content.Context
import java.io.File

/**
 * 本机默认板配置 —— HRC 机型，/dev/ttyS3，单板。
 * 仅作"首次安装的兜底种子"，让全新设备免管理员配置即可工作；已有配置时绝不覆盖。
 */
object BoardDefaults {

    val MODEL = BoardModel.HRC
    const val BUS_KEY = "/dev/ttyS3"

    /** 若本机无已保存配置，且目标串口节点存在，则写入 HRC@ttyS3 并返回配置；否则返回 null。 */
    fun seedIfMissing(context: Context): BoardConfigSet? {
        val store = BoardConfigStore(context)
        // load() also returns null for an unreadable file, which is left as it is.
        if (store.load() != null) return null                  // 已有配置：不覆盖
        if (BoardConfigFile(context).read() == BoardConfigFile.Read.Invalid) return null   // 损坏：不当新装
        if (!File(BUS_KEY).exists()) return null                // 串口不在：不乱建
        val config = BoardConfigSet.single(MODEL, BUS_KEY)
        // save() returns null on success.
        return if (store.save(config) == null) config else null // 保存失败：返回 null
    }
}
