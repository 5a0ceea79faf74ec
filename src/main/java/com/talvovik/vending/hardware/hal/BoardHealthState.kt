package com.talvovik.vending.hardware.hal

/** 板健康状态。 */
enum class BoardHealthState {
    /** 未验证。 */
    UNVERIFIED,

    /** 在线，可出货。 */
    ONLINE,

    /** 离线。 */
    OFFLINE
}
