package com.talvovik.vending.hardware.protocol.hrc

/**
 * 总线设备的**类型**。
 */
enum class HrcDeviceType(val label: String) {
    /** 货道驱动板。 */
    DRIVER_BOARD("货道驱动板"),

    /** 温控模块。 */
    TEMP_CONTROLLER("温控模块"),
}
