/*
 * Tells whether a station-change plan writes a device register or sends nothing.
 */
package com.talvovik.vending.hardware.protocol.hrc

enum class HrcParamTarget {
    /** 写模块内部寄存器。 */
    DEVICE_REGISTER,

    /** 不写设备：站号未下发。 */
    HOST_SCHEDULE,
}
