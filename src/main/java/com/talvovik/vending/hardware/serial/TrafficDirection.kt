package com.talvovik.vending.hardware.serial

/** 串口原始流量方向：TX 主动发出、RX 收到。 */
enum class TrafficDirection { TX, RX }
