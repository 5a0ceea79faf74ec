/*
 * Opens every serial port assigned in the board configuration, wraps each one found in a numbered
 * bus manager, records per-port failures, then builds and verifies the registry; an incomplete
 * configuration opens nothing.
 */
package com.talvovik.vending.hardware.hal

/**
 * 硬件栈启动入口。
 *
 *  - 配置不完整 → 不打开任何端口，直接返回 unbound 注册表；
 *  - 否则按配置逐个打开串口，打不开的串口记入错误表，其余建组后生成注册表。
 *
 * 串口打开通过 [BusOpener] 注入。
 */
object HardwareProbe {

    fun start(config: BoardConfigSet, opener: BusOpener): HardwareRegistry {
        val problem = config.problem()
        if (problem != null) return HardwareRegistry.unbound(config, problem)

        val buses = linkedMapOf<String, BusManager>()
        val errors = linkedMapOf<String, String>()
        for (name in config.busAssignments().keys) {
            val t = opener.open(name)
            if (t == null) {
                errors[name] = "串口 $name 不存在（未在 /dev 或 USB 列表中找到）"
                continue
            }
            // Numbers count only successfully opened buses, so a failed port leaves no gap.
            val bus = BusManager(buses.size + 1, t)
            try {
                bus.open(config.baudRate)
                buses[name] = bus
            } catch (e: Throwable) {
                // Blank messages fall back to a generic one naming the port.
                errors[name] = e.message?.takeIf { it.isNotBlank() } ?: "打开串口 $name 失败"
            }
        }

        val registry = HardwareRegistry.create(config, buses, errors)
        registry.verifyAll()
        return registry
    }
}
