package com.talvovik.vending.hardware.hal

/** 校验失败的类别 */
enum class ProbeFailure { NO_RESPONSE, BAD_FRAME, PORT_ERROR }
