package com.talvovik.vending.hardware.protocol.hrc

/**
 * 一台设备上可被占用的子表面；一个具体设备上由 [HrcDeviceDescriptor.capabilities] 真实给出。
 */
enum class HrcCapability {
    /** 出货 —— 默认清单里只有驱动板具备。 */
    DISPENSE,

    /** 货道状态 —— 默认清单里只有驱动板具备。 */
    CHANNEL_STATUS,

    /** 当前环境温度。 */
    TEMPERATURE,
}
