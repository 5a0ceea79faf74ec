/*
 * Contract for a bus device: station number, device type and supported capability set.
 */
package com.talvovik.vending.hardware.protocol.hrc

/** 总线上的一台设备。 */
interface HrcDevice {
    /** 总线站号 `0x01..0x64`。 */
    val station: Int
    val type: HrcDeviceType
    /** 该设备实际支持的表面。 */
    val capabilities: Set<HrcCapability>
}
