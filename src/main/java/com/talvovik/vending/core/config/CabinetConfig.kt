/*
 * Persists the cabinet layout and the set of auto-disabled channels in AppConfig. load and save
 * both pass the three dimensions through CabinetLayout.sanitized, so a stored layout reads back
 * equal to what save returned. The channel set is stored as a sorted, comma-separated string that
 * autoDisabledChannels parses back.
 */
package com.talvovik.vending.core.config

import com.talvovik.vending.business.model.CabinetLayout

/**
 * 柜箱布局持久化入口。
 *
 * 这一层读写 [AppConfig] 的三个键（[AppConfig.Key.CABINET_COUNT] / [AppConfig.Key.FLOORS_PER_CABINET] /
 * [AppConfig.Key.SLOTS_PER_FLOOR]），以及自动禁用货道的键 [AppConfig.Key.CABINET_AUTO_DISABLED]。
 */
object CabinetConfig {

    /** 读出当前布局，经 [CabinetLayout.sanitized] 收口。 */
    fun load(): CabinetLayout = CabinetLayout.sanitized(
        cabinets = AppConfig.int(AppConfig.Key.CABINET_COUNT),
        floors = AppConfig.int(AppConfig.Key.FLOORS_PER_CABINET),
        perFloor = AppConfig.int(AppConfig.Key.SLOTS_PER_FLOOR),
    )

    /**
     * 写入新的柜箱布局。输入先经 [CabinetLayout.sanitized] 收口，
     * 然后把三项写回 [AppConfig]，并返回最终生效的 [CabinetLayout]。
     */
    fun save(cabinets: Int, floors: Int, perFloor: Int): CabinetLayout {
        val layout = CabinetLayout.sanitized(cabinets, floors, perFloor)
        // Writes the sanitized values, not the raw arguments.
        AppConfig.setInt(AppConfig.Key.CABINET_COUNT, layout.cabinets)
        AppConfig.setInt(AppConfig.Key.FLOORS_PER_CABINET, layout.floorsPerCabinet)
        AppConfig.setInt(AppConfig.Key.SLOTS_PER_FLOOR, layout.slotsPerFloor)
        return layout
    }

    /**
     * 读出自动禁用的货道集合；逗号分隔，无法解析为整数的项被忽略。
     */
    fun autoDisabledChannels(): Set<Int> =
        AppConfig.string(AppConfig.Key.CABINET_AUTO_DISABLED)
            .split(',')
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()

    /**
     * 写入自动禁用的货道集合。排序后用逗号串存。
     */
    fun saveAutoDisabled(channels: Set<Int>) {
        // An empty set is saved as an empty string. It reads back as an empty set because the lone
        // blank item fails toIntOrNull.
        AppConfig.setString(
            AppConfig.Key.CABINET_AUTO_DISABLED,
            channels.sorted().joinToString(","),
        )
    }
}
