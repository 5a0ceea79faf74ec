/*
 * Sorts a device list by station and indexes it by station for lookup, type filtering and
 * capability checks. The constructor accepts out-of-range or duplicate stations without complaint,
 * so problem() must be called to validate the list. default() builds driver boards plus an
 * optional temperature module.
 */
package com.talvovik.vending.hardware.protocol.hrc

/**
 * 设备清单 + 站号 → 设备 解析。
 *
 * 匹配键是纯站号；同一站号登记多台设备由 [problem] 报出。
 */
class HrcDeviceRegistry(devices: List<HrcDevice>) {
    /**
     * sortedBy is stable, so devices sharing a station keep their input order.
     */
    private val ordered = devices.sortedBy { it.station }
    /**
     * associateBy keeps the last device per key, so with duplicate stations deviceAt and can see
     * only the later one; problem() reports that case.
     */
    private val byStation: Map<Int, HrcDevice> = ordered.associateBy { it.station }

    fun deviceAt(station: Int): HrcDevice? = byStation[station]

    fun devices(): List<HrcDevice> = ordered

    fun ofType(type: HrcDeviceType): List<HrcDevice> = ordered.filter { it.type == type }

    /**
     * False both for an unregistered station and for a device lacking the capability.
     */
    fun can(station: Int, capability: HrcCapability): Boolean =
        byStation[station]?.capabilities?.contains(capability) == true

    /**
     * null = 清单可用。否则返回原因：已登记设备的站号越界，或重复站号（两种设备不能共用一个站号）。
     */
    fun problem(): String? {
        // The range check runs first, so an out-of-range station is reported even when duplicates
        // also exist; the return leaves problem() from inside the lambda.
        ordered.forEach { HrcStation.problem(it.station)?.let { p -> return p } }
        val dup = ordered.groupBy { it.station }.filterValues { it.size > 1 }.keys
        if (dup.isNotEmpty()) return "同总线站号重复：$dup（两种设备不能共用同一个站号）"
        return null
    }

    companion object {
        /** 默认清单：每个请求站号一台驱动板，另可加一台温控模块。 */
        fun default(driverStations: List<Int>, tempStation: Int? = null): HrcDeviceRegistry {
            // Every driver board gets all three capabilities.
            val devices = driverStations.map {
                HrcDeviceDescriptor(
                    station = it,
                    type = HrcDeviceType.DRIVER_BOARD,
                    capabilities = setOf(
                        HrcCapability.DISPENSE,
                        HrcCapability.CHANNEL_STATUS,
                        HrcCapability.TEMPERATURE,
                    ),
                    label = "驱动板 ${HrcStation.hex(it)}",
                )
            }.toMutableList()
            // The temperature station is not checked against driverStations; a clash shows up only
            // through problem().
            if (tempStation != null) {
                devices.add(
                    HrcDeviceDescriptor(
                        station = tempStation,
                        type = HrcDeviceType.TEMP_CONTROLLER,
                        capabilities = setOf(HrcCapability.TEMPERATURE),
                        label = "温控模块 ${HrcStation.hex(tempStation)}",
                    ),
                )
            }
            return HrcDeviceRegistry(devices)
        }
    }
}
