/*
 * Persists the multi-board configuration as a file through BoardConfigFile and BoardConfigCodec,
 * and reads the legacy SharedPreferences keys only as a one-time migration source. load reads the
 * file first. Only when the file is missing does it rebuild a config from the old keys, write it
 * to the file and clear the prefs. save rejects a config whose problem() is non-null, records
 * which storage layer took the write, and clears the prefs on success.
 */
package com.talvovik.vending.hardware.hal

import android.content.Context
import android.content.SharedPreferences

/**
 * 多板配置的持久化（基于 [BoardConfigFile]）。以主源持久层为准：
 *
 *   读：优先外部/应用文件；都无 → 迁移旧 SharedPreferences（一次性，迁完清空，避免双源打架）。
 *   写：不合法（[BoardConfigSet.problem] 非空）直接拒写，磁盘不变。
 */
class BoardConfigStore(context: Context) {

    private val appContext = context.applicationContext
    private val prefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val fileStore = BoardConfigFile(appContext)

    /** 上一次写入落到的层（供 UI 显示"已保存到 …"）。 */
    var lastWriteSource: BoardConfigFile.Source? = null
        private set

    /**
     * 加载配置：文件优先；仅文件完全缺失时一次性迁移 SharedPreferences（迁完清空）。
     * 文件在但解析失败 → 返回 null（不当新装、不迁移）。
     */
    fun load(): BoardConfigSet? {
        when (val r = fileStore.read()) {
            is BoardConfigFile.Read.Found -> return r.config
            BoardConfigFile.Read.Invalid -> return null   // 损坏：不迁、不当新装
            BoardConfigFile.Read.Missing -> { }           // 真·新装，往下迁
        }
        val migrated = loadLegacyPrefs() ?: return null
        // 迁到持久文件，清空旧 prefs（避免双源打架）
        fileStore.write(BoardConfigCodec.encode(migrated))
        prefs.edit().clear().apply()
        return migrated
    }

    /**
     * 保存配置。非法拒写。返回 null=保存成功；非 null=错误信息（含"无法写入持久文件"等）。
     */
    fun save(config: BoardConfigSet): String? {
        config.problem()?.let { return it }   // 非法：磁盘不变
        lastWriteSource = fileStore.write(BoardConfigCodec.encode(config))
        // A null result from write means no layer accepted the data, and the prefs are left
        // uncleared.
        if (lastWriteSource == null) return "配置无法写入持久文件（外部存储与应用内存储都不可写）"
        // 已迁到文件是主源，清掉旧 prefs 避免双源
        prefs.edit().clear().apply()
        return null
    }

    // --- 一次性迁移：旧版散落在 SharedPreferences 的配置（只读，不再写）。
    private fun loadLegacyPrefs(): BoardConfigSet? {
        val model = BoardModel.of(prefs.getString(KEY_MODEL, null)) ?: return null
        val count = prefs.getInt(KEY_COUNT, 0)
        // Only counts 1 to 3 are accepted, so a count of 4 or the missing-key default 0 yields no
        // config.
        if (count !in 1 until 4) return null
        val boards = (1..count).map { id ->
            val bus = prefs.getString(keyBus(id), null) ?: return null   // 缺总线 → 视为无配置
            BoardEntry(
                boardId = id,
                busKey = bus,
                slaveId = prefs.getInt(keySlave(id), 0),
                channelCount = prefs.getInt(keyChannelCount(id), 100),
                slotCount = prefs.getInt(keySlotCount(id), BoardEntry.DEFAULT_SLOT_COUNT)
            )
        }
        // Even a fully read set is discarded if isValid rejects it.
        return BoardConfigSet(model, boards).takeIf { it.isValid() }
    }

    private companion object {
        const val PREFS_NAME = "vem_board_config"
        const val KEY_MODEL = "model"
        const val KEY_COUNT = "board_count"
        /**
         * For example, board 2's bus is stored under "board_2_bus".
         */
        fun keyBus(id: Int) = "board_${id}_bus"
        fun keySlave(id: Int) = "board_${id}_slave"
        fun keyChannelCount(id: Int) = "board_${id}_channels"
        fun keySlotCount(id: Int) = "board_${id}_slots"
    }
}
