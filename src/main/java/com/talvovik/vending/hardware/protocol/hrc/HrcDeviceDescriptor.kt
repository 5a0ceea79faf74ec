/*
 * Immutable HrcDevice whose label falls back to its type's label.
 */
package com.talvovik.vending.hardware.protocol.hrc

data class HrcDeviceDescriptor(
    override val station: Int,
    override val type: HrcDeviceType,
    override val capabilities: Set<HrcCapability>,
    val label: String = type.label,
) : HrcDevice {
    /**
     * Recomputed on each access, e.g. station 8 gives "0x08".
     */
    val stationHex: String get() = HrcStation.hex(station)
}
